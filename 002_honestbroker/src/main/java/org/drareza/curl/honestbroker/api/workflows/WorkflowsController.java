package org.drareza.curl.honestbroker.api.workflows;

import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.drareza.curl.honestbroker.model.Step;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The WorkflowsController class manages all tasks of a job to be run sequentially. The work itself is delegated to
 * the WorkflowsService.
 */
@RestController
@RequestMapping("/api/workflows")
@CrossOrigin(origins = "http://localhost:4200")
public class WorkflowsController {
	private static final Logger log = Logger.getLogger(WorkflowsController.class);

	// The WorkflowsService encapsulates task attributes and status, and schedules task execution.
	@Autowired
	private WorkflowsService workflowsService;

	/**
	 * The get(uuid) method returns all steps (as Step objects) for a job.
	 * <p>
	 * Returns OK (200) if the call is successful, also carrying is a JSON array of the Step[] objects.
	 *
	 * @param uuid UUID of the job
	 * @return the steps of the job with OK (200)
	 */
	@RequestMapping(value = "/{uuid}", method = RequestMethod.GET)
	public ResponseEntity<Collection<Step>> get(@PathVariable("uuid") String uuid) {
		// An unknown uuid is not told apart from a job without steps. Whatever the repository
		// returns, possibly an empty collection, goes back with 200.
		return new ResponseEntity<>(workflowsService.get(uuid), HttpStatus.OK);
	}

	/**
	 * The execute(uuid) method handles a change in state for each job: start, resume or cancel.
	 * <p>
	 * If there is an error, a 404 NOT FOUND or 405 METHOD NOT ALLOWED may also be returned - as well as a 500 INTERNAL
	 * SERVER ERROR. No error message is returned in the body.
	 *
	 * @param uuid   UUID of the job to run
	 * @param action "start", "resume" or "cancel"
	 * @return 204 NO CONTENT (as in, this method does things) or 404 NOT FOUND (for errors), 405 METHOD NOT ALLOWED
	 * (for warnings), or 500 INTERNAL SERVER ERROR (for IO exceptions).
	 */
	@RequestMapping(value = "/{uuid}", method = RequestMethod.PATCH)
	public ResponseEntity<?> execute(@PathVariable("uuid") String uuid, @RequestParam(value = "action", required = true) String action) {
		// The action parameter is required, so a request without it is rejected by Spring before
		// this method runs.
		try {
			// Logged before delegating, so the attempt is recorded even when execute then throws.
			log.info(String.format("patchWorkflow(%1$s, %2$s)", uuid, action));

			workflowsService.execute(uuid, action);

			return new ResponseEntity<>(HttpStatus.NO_CONTENT);
		} catch (IOException e) {
			// The exception details are dropped; the client gets only the status code with an
			// empty body.
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		} catch (ErrorException e) {
			// ErrorException also covers an action other than start, resume or cancel, so an
			// unsupported action returns 404 rather than 400.
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		} catch (WarningException e) {
			return new ResponseEntity<>(HttpStatus.METHOD_NOT_ALLOWED);
		}
	}

	/**
	 * The update(uuid, name) method handles a change in state for a single job step. At present the only possible
	 * operation is setting whether the step is paused.
	 *
	 * @param uuid   UUID of the job to run
	 * @param name   Name of the step to paused
	 * @param paused True to indicate the step is paused; false to indicate it's running
	 * @return 200 OK (as in, the pause was updated) or 404 NOT FOUND (if the step was not found).
	 */
	@RequestMapping(value = "/{uuid}/{name}", method = RequestMethod.PATCH)
	public ResponseEntity<Step> update(@PathVariable("uuid") String uuid, @PathVariable("name") String name, @RequestParam(value = "paused", required = true) boolean paused) {
		// Only ErrorException (step not found) is mapped here. Any other exception from save
		// leaves this method uncaught.
		try {
			return new ResponseEntity<>(workflowsService.save(uuid, name, paused), HttpStatus.OK);
		} catch (ErrorException e) {
			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}
	}
}
