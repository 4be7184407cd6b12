/*
 * Serves a job's workflow status at GET /api/status/{uuid}, passing the uuid to StatusService and
 * returning the result with 200 OK. No exceptions are caught here, so ErrorException, IOException
 * and WarningException reach Spring's error handling.
 */
package org.drareza.curl.site.api.status;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.site.workflow.WorkflowStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/status")
@CrossOrigin(origins = "http://localhost:4200")
public class StatusControlller {
    
    private static final Logger log = Logger.getLogger(StatusControlller.class);

    @Autowired
    private StatusService statusService;
    
    /**
     * GET /api/status/{uuid}
     * Get the status of a workflow using the job uuid
     * 
     * @return
     */
    @RequestMapping(value = "/{uuid}", method = RequestMethod.GET)
    public ResponseEntity<WorkflowStatus> get(@PathVariable("uuid") String uuid) throws ErrorException, IOException, WarningException {
        // The path uuid is forwarded unchanged; no check is made here that a job with that uuid
        // exists.
        return new ResponseEntity<>(statusService.getStatus(uuid), HttpStatus.OK);
    }

}
