package org.drareza.curl.site.api.jobs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.site.api.workflows.WorkflowsService;
import org.drareza.curl.framework.config.common.JobConfig;
import org.drareza.curl.site.config.site.SiteConfigFile;
import org.drareza.curl.site.util.ApplicationProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Each job is a directory under the jobs directory, named by its uuid. It holds site-config.json
 * plus data and key subdirectories.
 */
@Service
public class JobsService {
    
    private static final Logger log = Logger.getLogger(JobsService.class);
    
    @Autowired private WorkflowsService workflowsService;

    /**
     * A missing jobs directory gives an empty list, not an error. A site-config.json is listed
     * only if its job uuid equals its directory name; mismatches are logged and skipped. A config
     * that fails to parse aborts the whole listing with an IOException.
     */
    public ArrayList<JobConfig> getJobs() throws IOException, ErrorException {

        // Initialize the jobs array to return
        ArrayList<JobConfig> jobs = new ArrayList<>();
        
        // Get the jobs directory using the application properties class
        File jobsDir = ApplicationProperties.getJobsDirectory();
        
        // Check if the jobs directory exists
        if (jobsDir != null && jobsDir.exists()) {

            // Initialize a new objectMapper to read the contents of job configuration files
            ObjectMapper mapper = new ObjectMapper();
            
            // Get the directories in the jobs directory
            for (File jobDir : jobsDir.listFiles()) {
                
                // Check is the item in the jobs directory is a directory
                if (jobDir.isDirectory()) {
                    
                    // Get the files in the job directory
                    for (File configFile : jobDir.listFiles()) {
                        
                        // Only read site configuration files
                        if (configFile.getName().equals("site-config.json")) {
                            
                            // Deserialize config file content into SiteConfigFile object
                            SiteConfigFile config = mapper.readValue(configFile, SiteConfigFile.class);
                            
                            // Validate job directory name against the job uuid from the config file
                            if (config.getJob().getUuid().equals(jobDir.getName())) {
                                jobs.add(config.getJob());
                            } else {
                                log.warn(String.format("Found incorrect configuration file, %1$s, in job directoyr, %2$s", configFile.getName(), jobDir.getName()));
                            }
                            
                        }
                        
                    }
                }
            }
            
            return jobs;
            
        } else {
            log.info("Jobs directory does not exist.");
            return jobs;
        }

    }
    
    /**
     * The uuid is validated before a path is built, so "../x" or "a/b" is rejected. A missing
     * config file surfaces as an IOException from Jackson.
     */
    public JobConfig getJob(String uuid) throws IOException, ErrorException {
        
        checkJobDirectory(uuid);
        
        // Get the job directory using the application properties class
        File configFile = ApplicationProperties.getSiteConfigFile(uuid);

        // Deserialize config file content into SiteConfigFile object
        ObjectMapper mapper = new ObjectMapper();
        SiteConfigFile config = mapper.readValue(configFile, SiteConfigFile.class);
        
        // Return the job to the controller
        return config.getJob();

    }
    
    /**
     * Form fields are logged and skipped. Only the first file part is used, and the method returns
     * right after it, so later parts are never read. A request with no file part reaches the final
     * ErrorException.
     */
    public JobConfig postJob(HttpServletRequest request) throws ErrorException {
        
        // Check if the request is a multi-part format file upload request
        if (!ServletFileUpload.isMultipartContent(request)) {
            throw new ErrorException("Invalid file upload request format.");
        }
        
        // Create a new file upload
        File jobFile = null;
        InputStream inputStream = null;
        try {
            
            ServletFileUpload upload = new ServletFileUpload();
            
            // Parse the upload request
            FileItemIterator iterator = upload.getItemIterator(request);
            
            // There should be only one multi-part item
            while (iterator.hasNext()) {

                FileItemStream item = iterator.next();
                // The stream is held in the outer variable so the finally block below can close it
                // if parsing throws.
                inputStream = item.openStream();
                
                if (item.isFormField()) {
                    
                    // Log the form fields that are read
                    log.info(String.format("Found form field %1$s = %2$s", item.getFieldName(), Streams.asString(inputStream)));

                    inputStream.close();
                    // Cleared after closing so the finally block does not close it a second time.
                    inputStream = null;

                } else {
                
                    // If request contains multipart items, only the first item is read
                    ObjectMapper mapper = new ObjectMapper();
                    SiteConfigFile siteConfig = null;
                    siteConfig = mapper.readValue(inputStream, SiteConfigFile.class);
                    
                    String uuid = siteConfig.getJob().getUuid();
                    
                    // The uuid comes from the uploaded file itself, so it is validated before it
                    // is used to build any path.
                    checkJobDirectory(uuid);
                    
                    // If the directory already exists, the job is updated. The old config files
                    // are removed, and the data and key directories are kept as they are.
                    File jobDir = ApplicationProperties.getJobDirectory(uuid);
                    File siteConfigFile = ApplicationProperties.getSiteConfigFile(uuid);
                    File workflowConfigFile = ApplicationProperties.getWorkflowConfigFile(uuid);

                    // Check if job directory already exists
                    if (!jobDir.exists()) {
                        
                        // Create a new job directory, data directory, and key directory
                        jobDir.mkdirs();
                        
                        File dataDir = ApplicationProperties.getDataDirectory(uuid);
                        dataDir.mkdir();
                        
                        File keyDir = ApplicationProperties.getKeyDirectory(uuid);
                        keyDir.mkdir();
                        
                        log.info(String.format("Created new job directory, %1$s", jobDir.getName()));
                        
                    } else {
                        
                        // Modifying existing job, delete old site configuration file and old workflow configuration file
                        if (siteConfigFile.exists()) {
                            siteConfigFile.delete();
                            log.info(String.format("Deleted old job configuration file, %1$s", siteConfigFile.getName()));
                        }

                        // Removing the old workflow config lets getOrDefault below create it again
                        // for the uploaded job.
                        if (workflowConfigFile.exists()) {
                            workflowConfigFile.delete();
                            log.info(String.format("Deleted old job workflow configuration file, %1$s", workflowConfigFile.getName()));
                        }
                        
                    }

                    FileOutputStream outputStream = null;
                    
                    try {
                        
                        // Output the uploaded job configuration to io file named siteConfigFile
                        outputStream = new FileOutputStream(siteConfigFile);
                        // Format the output to an indented, multiple line json object string
                        mapper.enable(SerializationFeature.INDENT_OUTPUT);  
                        mapper.writeValue(outputStream, siteConfig);
                        log.info(String.format("Created new job configuration file, %1$s", siteConfigFile.getName()));
                        
                    } catch (IOException e) {
                        throw new ErrorException(String.format("Created new job configuration file, %1$s. %2$s", siteConfigFile.getName(), e.getMessage()), e);
                    } finally {
                        if (outputStream != null) {
                            try {
                                // A failure when closing is swallowed so it cannot replace the
                                // method's result.
                                outputStream.close();
                                log.info(String.format("Closed outputStream %1$s", siteConfigFile.getAbsolutePath()));
                            } catch (IOException e2) {
                                // Ignore
                            }
                        }
                    }
                    
                    // Create new workflow config file, if it does not exist
                    workflowsService.getOrDefault(uuid);
                    
                    return siteConfig.getJob();
                        
                }
                
            }
            
        } catch (IOException e) {
            if (jobFile != null) {
                throw new ErrorException(String.format("Unable to write file, %1$s", jobFile.getName()), e);
            } else {
                throw new ErrorException(e.getMessage(), e);
            }
        } catch (FileUploadException e) {
            throw new ErrorException(String.format("File upload error %1$s", e.getMessage()), e);
        } finally {
            // Runs on every exit, including the return from inside the loop.
            if (inputStream != null) { try { inputStream.close(); } catch (Exception e3) { } }
        }
        
        // If control gets here, the request was not a valid upload request format
        throw new ErrorException("Invalid file upload request format.");
        
    }
    
    /**
     * Workflow files are removed through WorkflowsService before the directory tree. A job
     * directory that is already gone is not an error.
     */
    public void deleteJob(String uuid) throws IOException, ErrorException {
        
        checkJobDirectory(uuid);
        
        // Delete the job workflow files
        workflowsService.delete(uuid);
        
        // Get the job directory
        File jobDir = ApplicationProperties.getJobDirectory(uuid);
        
        if (jobDir.exists()) {
            
            // deleteDirectory stops at the first file it cannot delete, so a partly deleted job
            // still raises an ErrorException.
            if (!deleteDirectory(jobDir)) {
                throw new ErrorException(String.format("Error deleting job directory %1$s", jobDir.getAbsolutePath()));
            }
            
        }
        
    }
    
    
    /**
     * The canonical job directory must be a direct child of the canonical jobs directory.
     * Canonicalizing resolves ".." and links. For example, "abc" passes, while "../abc", "a/b" and
     * null fail.
     */
    private void checkJobDirectory(String uuid) throws IOException, ErrorException {
        File jobsDir = ApplicationProperties.getJobsDirectory();
        File jobDir = uuid == null ? null : ApplicationProperties.getJobDirectory(uuid);
        if (jobsDir == null || jobDir == null
                || !jobsDir.getCanonicalFile().equals(jobDir.getCanonicalFile().getParentFile())) {
            throw new ErrorException(String.format("Invalid job uuid, %1$s", uuid));
        }
    }
    
    /**
     * Refuses any path that lacks a "jobs" segment between separators. For example, /srv/jobs/abc
     * passes and /srv/data fails. The check also applies to every child on the way down.
     */
    private boolean deleteDirectory(File dir) {

        // Check to see if the path contains a jobs directory
        if (!dir.getAbsolutePath().contains(String.format("%1$sjobs%1$s", File.separator))) {
            return false;
        }
        
        if (dir.isDirectory()) {
            for (File file : dir.listFiles()) {
                if (!deleteDirectory(file)) {
                    return false;
                }
            }
        }

        // File.delete removes only empty directories, which is why the children are deleted first.
        return dir.delete();
        
    }
    
}
