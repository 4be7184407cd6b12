/*
 * Builds the on-disk layout for jobs and the names of per-job and per-site files. Every path sits
 * under one base directory, nested as base/jobs/<uuid> with data and log folders and two JSON
 * config files inside each job folder. The filename generators join a cleaned job name, the job
 * UUID and version, optionally a cleaned site name and UUID, and a type suffix, so names differ
 * per job, version and site.
 */
package org.drareza.curl.honestbroker.util;

import java.io.File;

import org.apache.log4j.Logger;
import org.drareza.curl.framework.config.common.JobConfig;
import org.drareza.curl.framework.config.common.SiteConfig;
import org.drareza.curl.module.api.exception.ErrorException;

public class ApplicationProperties {
  private static final Logger log = Logger.getLogger(ApplicationProperties.class);
  /**
   * Resolved once when the class loads, so later changes to the environment variable take effect
   * only after restart; a relative value such as the default "." resolves against the process
   * working directory.
   */
  private static File baseDirectory = new File(getBaseDirectoryName());
  
  private static String getBaseDirectoryName() {
    String baseDirectoryName = System.getenv("CURL_HONESTBROKER_BASE_DIRECTORY");
    if(baseDirectoryName == null) {
      baseDirectoryName = ".";
    }
    return baseDirectoryName;
  }

  public static File getBaseDirectory() throws ErrorException {
    return baseDirectory;
  }

  public static File getLibDirectory() throws ErrorException {
    return new File(ApplicationProperties.getBaseDirectory(), "lib");
  }

  public static File getJobsDirectory() throws ErrorException {
    return new File(ApplicationProperties.getBaseDirectory(), "jobs");
  }

  public static File getJobDirectory(String uuid) throws ErrorException {
    return new File(ApplicationProperties.getJobsDirectory(), String.format("%1$s", uuid));
  }

  public static File getDataDirectory(String uuid) throws ErrorException {
    return new File(ApplicationProperties.getJobDirectory(uuid), "data");
  }

  public static File getLogDirectory(String uuid) throws ErrorException {
    return new File(ApplicationProperties.getJobDirectory(uuid), "log");
  }

  public static File getWorkflowConfigFile(String uuid) throws ErrorException {
    return new File(ApplicationProperties.getJobDirectory(uuid), "workflow-config.json");
  }

  public static File getHonestBrokerConfigFile(String uuid) throws ErrorException {
    return new File(ApplicationProperties.getJobDirectory(uuid), "honestbroker-config.json");
  }

  public static File getDataFile(String uuid, String filename) throws ErrorException {
    return new File(ApplicationProperties.getDataDirectory(uuid), String.format("%1s", filename));
  }

  public static File getDataFile(String uuid, String filename, int chunk) throws ErrorException {
    // The chunk number follows a dot, so filename "pairs.csv" with chunk 3 becomes
    // base/jobs/<uuid>/data/pairs.csv.3.
    return new File(ApplicationProperties.getDataDirectory(uuid), String.format("%1$s.%2$d", filename, chunk));
  }

  public static String generateSourceDataFilename(JobConfig job, SiteConfig site) {
    return generateSiteFilename(job, site, "data");
  }
  
  public static String generateNetworkIdFilename(JobConfig job, SiteConfig site) {
    return generateSiteFilename(job, site, "network-ids");
  }
  
  public static String generateNetworkIdFilename(JobConfig job) {
    return generateJobFilename(job, "network-ids");
  }
  
  public static String generateSiteFilename(JobConfig job, SiteConfig site, String type) {
    StringBuilder filename = new StringBuilder();
    // Every character that is not a word character or hyphen becomes an underscore, and %.50s cuts
    // the result to 50 characters; job "My Job!" version 2 with site "Site A" and type data gives
    // My_Job_.<jobUuid>.2.Site_A.<siteUuid>.data.
    filename
        .append(String.format("%.50s", job.getName().replaceAll("[^\\w-]", "_")))
        .append(".")
        .append(job.getUuid())
        .append(".")
        .append(job.getVersion())
        .append(".")
        .append(String.format("%.50s", site.getName().replaceAll("[^\\w-]", "_")))
        .append(".")
        .append(site.getUuid())
        .append(".")
        .append(type);
    return filename.toString();
  }
  
  public static String generateJobFilename(JobConfig job, String type) {
    StringBuilder filename = new StringBuilder();
    // Same scheme without the site segments, so a job-wide name such as
    // My_Job_.<jobUuid>.2.network-ids has two fewer dot-separated parts than the per-site ones.
    filename
        .append(String.format("%.50s", job.getName().replaceAll("[^\\w-]", "_")))
        .append(".")
        .append(job.getUuid())
        .append(".")
        .append(job.getVersion())
        .append(".")
        .append(type);
    return filename.toString();
  }

}
