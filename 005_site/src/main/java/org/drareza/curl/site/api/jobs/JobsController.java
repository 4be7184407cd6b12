package org.drareza.curl.site.api.jobs;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.framework.config.common.JobConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/jobs")
@CrossOrigin(origins = "http://localhost:4200")
public class JobsController {
    
    private static final Logger log = Logger.getLogger(JobsController.class);
    
    @Autowired private JobsService jobsService;

    /**
     * GET jobs/
     * Get all jobs
     * 
     * @return
     * @throws IOException
     * @throws ErrorException
     */
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<Collection<JobConfig>> getJobs() throws IOException, ErrorException {
        return new ResponseEntity<>(jobsService.getJobs(), HttpStatus.OK);
    }
    
    /**
     * GET jobs/{uuid}
     * Get a job using the job uuid
     * 
     * @param uuid
     * @return
     * @throws IOException
     * @throws ErrorException
     */
    @RequestMapping(value = "/{uuid}", method = RequestMethod.GET)
    public ResponseEntity<JobConfig> getJob(@PathVariable("uuid") String uuid) throws IOException, ErrorException {
        // Before any file is read, the service rejects a uuid whose job directory does not sit
        // directly under the jobs directory. The rejection is an ErrorException.
        return new ResponseEntity<>(jobsService.getJob(uuid), HttpStatus.OK);
    }
    
    /**
     * POST jobs/
     * Create a new job
     * 
     * @param request
     * @return
     * @throws IOException
     * @throws ErrorException
     */
    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<JobConfig> postJob(HttpServletRequest request) throws IOException, ErrorException {
        // The raw request is passed to the service, which reads the multipart stream itself. The
        // response is 200 with the saved job, whether the job was created or replaced.
        return new ResponseEntity<>(jobsService.postJob(request), HttpStatus.OK);
    }
    
    /**
     * DELETE jobs/{uuid}
     * Delete a job using the job's uuid
     * 
     * @param uuid
     * @return
     * @throws IOException
     * @throws ErrorException
     */
    @RequestMapping(value = "/{uuid}", method = RequestMethod.DELETE)
    public ResponseEntity<JobConfig> deleteJob(@PathVariable("uuid") String uuid) throws IOException, ErrorException {
        jobsService.deleteJob(uuid);
        // Success returns 204 with no body. A missing or invalid uuid surfaces as an exception,
        // not as a status code here.
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }
    
}
