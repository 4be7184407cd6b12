/*
 * Exposes job configurations over HTTP under /api/jobs, handing each request straight to
 * JobsService and wrapping its result with a status code. The four handlers list every job, fetch
 * one by uuid, accept an upload and delete a job. Any IOException or ErrorException thrown by the
 * service is not caught here.
 */
package org.drareza.curl.honestbroker.api.jobs;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.drareza.curl.framework.config.common.JobConfig;
import org.drareza.curl.module.api.exception.ErrorException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "http://localhost:4200")
@RestController
@RequestMapping(value = "/api/jobs")
public class JobsController {

    private final static Logger log = Logger.getLogger(JobsController.class);

    @Autowired
    private JobsService jobsService;

    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<Collection<JobConfig>> getJobs() throws IOException, ErrorException {
        return new ResponseEntity<>(jobsService.getJobs(),
                HttpStatus.OK);
    }

    /**
     * The path uuid is not checked here; JobsService rejects a null uuid or one whose directory
     * lies outside the jobs directory.
     */
    @RequestMapping(value = "/{uuid}", method = RequestMethod.GET)
    public ResponseEntity<JobConfig> getJob(@PathVariable("uuid") String uuid) throws IOException, ErrorException {
        return new ResponseEntity<>(jobsService.getJob(uuid),
                HttpStatus.OK);
    }

    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity<JobConfig> postJob(HttpServletRequest request) throws IOException, ErrorException {
        // The raw request is passed on because the service parses the multipart body itself; a
        // stored upload answers 200 with its job, not 201.
        return new ResponseEntity<>(jobsService.postJob(request), HttpStatus.OK);
    }

    @RequestMapping(value = "/{uuid}", method = RequestMethod.DELETE)
    public ResponseEntity<JobConfig> deleteJob(@PathVariable("uuid") String uuid) throws IOException, ErrorException {
        jobsService.deleteJob(uuid);
        // Deletion answers 204 with no body, although the declared type carries a JobConfig.
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

}
