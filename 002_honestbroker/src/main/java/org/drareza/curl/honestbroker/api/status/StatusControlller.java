package org.drareza.curl.honestbroker.api.status;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.drareza.curl.honestbroker.workflow.WorkflowStatus;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * The StatusController class handles getting the status for all tasks of a job.
 */
@RestController
@RequestMapping("/api/status")
@CrossOrigin(origins = "http://localhost:4200")
public class StatusControlller {
	private static final Logger log = Logger.getLogger(StatusControlller.class);

	/**
	 * Spring injects this field after construction, so the controller only works when the
	 * container creates it.
	 */
	@Autowired
	private StatusService statusService;

	/**
	 * The get(uuid) method returns the status for each task of a job.
	 *
	 * @param uuid UUID of the job to process
	 * @return WorkflowStatus with OK (200) HTTP status code.
	 * @throws ErrorException   If an error occurred. Thrown by getStatus().
	 * @throws IOException      If an IO error occurred. Thrown by getStatus().
	 * @throws WarningException If a warning occurred. Thrown by getStatus().
	 */
	@RequestMapping(value = "/{uuid}", method = RequestMethod.GET)
	public ResponseEntity<WorkflowStatus> get(@PathVariable("uuid") String uuid) throws ErrorException, IOException, WarningException {
		// Exceptions from getStatus are not caught here. Unlike execute in WorkflowsController,
		// this method maps no error to a status code, so any such mapping happens outside this
		// class.
		return new ResponseEntity<>(statusService.getStatus(uuid), HttpStatus.OK);
	}
}
