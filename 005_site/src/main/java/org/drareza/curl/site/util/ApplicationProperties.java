/*
 * Resolves the site's on-disk layout from one base directory, plus two debug settings. The base
 * directory comes from the CURL_SITE_BASE_DIRECTORY environment variable, read once when the class
 * loads; the debug settings are read from system properties on every call. Each path getter builds
 * on the one above it, so a job lives at base/jobs/<uuid> with keys, data and log subfolders and
 * two JSON config files. Every path getter throws ErrorException when the variable was unset.
 */
package org.drareza.curl.site.util;

import java.io.File;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;

public class ApplicationProperties {

	private static final Logger log = Logger.getLogger(ApplicationProperties.class);
	
	private static File baseDirectory;
	
	static {
		String baseDirectoryPath = System.getenv("CURL_SITE_BASE_DIRECTORY");
		// The value is captured once at class load, so later changes to the environment have no
		// effect. A missing variable is reported only when a getter is first called.
		baseDirectory = baseDirectoryPath == null ? null : new File(baseDirectoryPath);
	}
	
	public static File getBaseDirectory() throws ErrorException{
		if(baseDirectory == null) {
			throw new ErrorException("Base directory is not defined. Set CURL_SITE_BASE_DIRECTORY environment variable.");
		}
		
		return baseDirectory;
	}
	
	public static File getLibDirectory() throws ErrorException{
		return new File(getBaseDirectory(), "lib");
	}
	
	public static File getJobsDirectory() throws ErrorException{
		return new File(getBaseDirectory(), "jobs");
	}
	
	public static File getJobDirectory(String uuid) throws ErrorException{
		return new File(getJobsDirectory(), String.format("%1$s", uuid));
	}
	
	public static File getKeyDirectory(String uuid) throws ErrorException{
		return new File(getJobDirectory(uuid), "keys");
	}
	
	public static File getDataDirectory(String uuid) throws ErrorException{
		return new File(getJobDirectory(uuid), "data");
	}
	
	public static File getLogDirectory(String uuid) throws ErrorException{
		return new File(getJobDirectory(uuid), "log");
	}
	
	public static File getWorkflowConfigFile(String uuid) throws ErrorException{
		return new File(getJobDirectory(uuid), "workflow-config.json");
	}
	
	public static File getSiteConfigFile(String uuid) throws ErrorException{
		return new File(getJobDirectory(uuid), "site-config.json");
	}
	
	public static File getKeyFile(String uuid) throws ErrorException{
		return new File(getKeyDirectory(uuid), "keys.json");
	}
	
	public static File getDataFile(String uuid, String filename) throws ErrorException{
		return new File(getDataDirectory(uuid), String.format("%1s", filename));
	}
	
	public static File getDataFile(String uuid, String filename, int chunk) throws ErrorException{
		// The chunk number is appended as a suffix. For example, filename out.txt with chunk 3
		// gives data/out.txt.3.
		return new File(getDataDirectory(uuid), String.format("%1$s.%2$d", filename, chunk));
	}
	
	public static boolean isDebugMode() {
		// The value is lowercased before comparing, so TRUE also turns debug mode on. Any other
		// value, or no property, means false.
		return "true".equals(System.getProperty("debug", "false").toLowerCase());
	}
	
	public static int traceIncrement() {
		// Unset gives 0. A non-numeric value throws NumberFormatException on every call.
		return Integer.parseInt(System.getProperty("traceIncrement", "0"));
	}
}
