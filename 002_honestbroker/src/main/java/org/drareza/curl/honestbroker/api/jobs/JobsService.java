/*
 * Keeps jobs as directories under the jobs directory, each named by its job uuid and holding an
 * honest broker config file. Listing reads every such file, skips configs whose uuid differs from
 * their directory, and deletes jobs whose config fails to load. An upload takes its uuid from the
 * uploaded config itself, creates or refreshes the job directory and swaps the config in through a
 * part file. Fetch and delete first check that the uuid resolves inside the jobs directory, and
 * deletion clears the job's workflows before removing its directory.
 */
package org.drareza.curl.honestbroker.api.jobs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.log4j.Logger;
import org.drareza.curl.framework.config.HonestBrokerConfigFile;
import org.drareza.curl.framework.config.common.JobConfig;
import org.drareza.curl.honestbroker.api.workflows.WorkflowsService;
import org.drareza.curl.honestbroker.util.ApplicationProperties;
import org.drareza.curl.module.api.exception.ErrorException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JobsService {

    private final static Logger log = Logger.getLogger(JobsService.class);

    @Autowired
    private WorkflowsService workflowsService;

    /**
     * Retrieve a list of all current jobs.
     *
     * @return List of JobConfig objects.
     * @throws IOException
     */
    public ArrayList<JobConfig> getJobs() throws IOException, ErrorException {
        ArrayList<JobConfig> jobs = new ArrayList<>();
        File jobsDir = ApplicationProperties.getJobsDirectory();
        if (jobsDir != null && jobsDir.exists()) {
            // Only subdirectories count as jobs; loose files in the jobs directory are ignored.
            for (File jobDir : jobsDir.listFiles()) {
                if (jobDir.isDirectory()) {
                    for (File file : jobDir.listFiles()) {
                        // Any other file in a job directory, including a leftover ".part" file
                        // from an upload, is passed over.
                        if (file.getName().equals("honestbroker-config.json")) {
                            try {
                                HonestBrokerConfigFile config = HonestBrokerConfigFile.unmarshal(file);
                                // A config whose uuid does not match its directory name is logged
                                // and skipped, not deleted, so each listed job matches the
                                // directory holding it.
                                if (config.getJob().getUuid().equals(jobDir.getName())) {
                                    jobs.add(config.getJob());
                                } else {
                                    log.warn(String.format("Found incorrect configuration file, %1$s, in job directory, %2$s",
                                            file.getName(),
                                            jobDir.getName()));
                                }
                            } catch (ErrorException e) {
                                log.error(String.format("Found configuration file with invalid checksum for job %1$s", jobDir.getName()));
                                // Any ErrorException from loading removes the whole job. If that
                                // deletion fails, its ErrorException escapes and ends the entire
                                // listing.
                                this.deleteJob(jobDir.getName());
                            }
                        }
                    }
                }
            }
        } else {
            log.info("Jobs directory does not exist.");
        }
        return jobs;
    }

    /**
     * Retrieve a specific job configuration.
     *
     * @param uuid Job uuid
     * @return JobConfig object.
     * @throws IOException
     */
    public JobConfig getJob(String uuid) throws IOException, ErrorException {
        // Called only for its check: the returned directory is discarded, but a null or escaping
        // uuid throws before any file is read.
        getJobDirectoryWithinJobs(uuid);
        File configFile = ApplicationProperties.getHonestBrokerConfigFile(uuid);
        HonestBrokerConfigFile config = HonestBrokerConfigFile.unmarshal(configFile);
        return config.getJob();
    }

    /**
     * Save an uploaded honestbroker-config.json file.
     */
    public JobConfig postJob(HttpServletRequest request) throws ErrorException {
        // Non-multipart requests are refused before the body is read.
        if (!ServletFileUpload.isMultipartContent(request)) {
            throw new ErrorException("Invalid file upload request format.");
        }
        File jobFile = null;
        InputStream inputStream = null;
        try {
            ServletFileUpload upload = new ServletFileUpload();
            FileItemIterator iterator = upload.getItemIterator(request);
            // Form fields are logged and skipped. The first file part is handled and returned from
            // inside the loop, so later parts are never read.
            while (iterator.hasNext()) {
                FileItemStream item = iterator.next();
                inputStream = item.openStream();
                if (item.isFormField()) {
                    log.info(String.format("Found form field %1$s = %2$s",
                            item.getFieldName(), Streams.asString(inputStream)));
                    inputStream.close();
                    inputStream = null;
                } else {
                    // The uuid comes from the uploaded content, not the request, so the upload
                    // itself decides which job it creates or replaces.
                    HonestBrokerConfigFile config = HonestBrokerConfigFile.unmarshal(inputStream);
                    String uuid = config.getJob().getUuid();

                    // Validated before anything is created, so a uuid resolving outside the jobs
                    // directory throws before mkdirs runs.
                    File jobDir = getJobDirectoryWithinJobs(uuid);
                    File honestbrokerConfigFile = ApplicationProperties.getHonestBrokerConfigFile(uuid);
                    File workflowConfigFile = ApplicationProperties.getWorkflowConfigFile(uuid);
                    // A new job gets its directory and data subdirectory; an existing job keeps
                    // its data and loses its old workflow config. Its old honest broker config
                    // stays until the move below replaces it, so a listing meanwhile never reads
                    // a missing file, takes it for an invalid one and deletes the job.
                    if (!jobDir.exists()) {
                        jobDir.mkdirs();
                        File dataDir = ApplicationProperties.getDataDirectory(uuid);
                        dataDir.mkdir();
                        log.info(String.format("Created new job directory, %1$s", jobDir.getName()));
                    } else {
                        if (workflowConfigFile.exists()) {
                            workflowConfigFile.delete();
                            log.info(String.format("Deleted old job workflow configuration file, %1$s", workflowConfigFile.getName()));
                        }
                    }

                    FileOutputStream outputStream = null;
                    try {
                        // Written beside the config and moved over it, so a listing never reads a
                        // half-written file and takes it for an invalid one.
                        File partFile = new File(jobDir, honestbrokerConfigFile.getName() + ".part");
                        config.marshal(partFile);
                        // With ATOMIC_MOVE the move throws an IOException where the file system
                        // cannot replace the target atomically. That error reaches the outer
                        // catch, and the part file stays in the job directory, where listing
                        // ignores it.
                        Files.move(partFile.toPath(), honestbrokerConfigFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                        log.info(String.format("Created new job configuration file, %1$s", honestbrokerConfigFile.getName()));
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                                log.info(String.format("Closed outputStream %1$s", honestbrokerConfigFile.getAbsolutePath()));
                            } catch (IOException e) {
                                // ignore
                            }
                        }
                    }
                    // Runs only once the new config is in place; its return value is not used.
                    workflowsService.getOrDefault(uuid);
                    return config.getJob();
                }
            }
        } catch (IOException e) {
            if (jobFile != null) {
                throw new ErrorException(String.format("Unable to write file, %1$s", jobFile.getName()), e);
            } else {
                // Failures while reading the upload, writing the part file or moving it surface as
                // an ErrorException carrying the original message.
                throw new ErrorException(e.getMessage(), e);
            }
        } catch (FileUploadException e) {
            throw new ErrorException(String.format("File upload error %1$s", e.getMessage()), e);
        } finally {
            // Also runs after the return inside the loop, so the file part's stream is closed on
            // success as well as on failure.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // Reached only when the multipart body held no file part, for example only form fields.
        throw new ErrorException("Invalid file upload request format.");
    }


    /**
     * Delete a job.
     *
     * @throws IOException
     */
    public void deleteJob(String uuid) throws IOException, ErrorException {
        // The uuid is validated before workflowsService.delete runs, and workflows are removed
        // before the directory. A directory that is already gone is not an error.
        File jobDir = getJobDirectoryWithinJobs(uuid);
        workflowsService.delete(uuid);
        if (jobDir.exists()) {
            if (!deleteDirectory(jobDir)) {
                throw new ErrorException(String.format("Error deleting job directory %1$s", jobDir.getAbsolutePath()));
            }
        }
    }

    private File getJobDirectoryWithinJobs(String uuid) throws IOException, ErrorException {
        File jobDir = ApplicationProperties.getJobDirectory(uuid);
        File jobsDir = ApplicationProperties.getJobsDirectory();
        // A null jobs directory skips the containment test. Canonical paths resolve "..", and the
        // appended separator also rules out the jobs directory itself: for uuid ".", jobs/.
        // becomes jobs, which does not start with "jobs" plus the separator, so it is refused.
        if (uuid == null || jobDir == null || (jobsDir != null
                && !jobDir.getCanonicalPath().startsWith(jobsDir.getCanonicalPath() + File.separator))) {
            throw new ErrorException(String.format("Invalid job uuid %1$s", uuid));
        }
        return jobDir;
    }

    private boolean deleteDirectory(File dir) {
        // Refuses any path without a "jobs" segment: /data/jobs/abc/x passes, while /data/other/x
        // returns false.
        if (!dir.getAbsolutePath().contains(String.format("%1$sjobs%1$s", File.separator))) {
            return false;
        }
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                // Stops at the first entry that cannot be deleted, leaving the remaining entries
                // and the directory in place.
                if (!deleteDirectory(file)) {
                    return false;
                }
            }
        }
        // Each directory is emptied before its own delete, which fails on a non-empty directory.
        return dir.delete();
    }

}
