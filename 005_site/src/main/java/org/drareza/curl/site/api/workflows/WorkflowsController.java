/*
 * Serves REST endpoints under /api/workflows that list a job's steps in order, run a lifecycle
 * action on a job's workflow, and pause or unpause one step. Each handler hands its work to
 * WorkflowsService. Checked exceptions from the service become HTTP status codes here and are not
 * passed on.
 */
package org.drareza.curl.site.api.workflows;

import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.site.model.Step;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/workflows")
@CrossOrigin(origins = "http://localhost:4200")
public class WorkflowsController {
	
	private static final Logger log = Logger.getLogger(WorkflowsController.class);
	
	@Autowired
	private WorkflowsService workflowsService;
	
	@RequestMapping(value="/{uuid}", method=RequestMethod.GET)
	public ResponseEntity<Collection<Step>> get(
		@PathVariable("uuid") String uuid) {
		
		// Returns 200 even when the job has no steps. A repository collection query gives an empty
		// list then, so the body is an empty array.
		return new ResponseEntity<Collection<Step>>(workflowsService.get(uuid), HttpStatus.OK);
	}
	
	@RequestMapping(value="/{uuid}", method=RequestMethod.PATCH)
	public ResponseEntity<?> execute(
		@PathVariable("uuid") String uuid,
		@RequestParam(value = "action", required = true) String action) {

		// Outcomes map as follows: success gives 204 with no body, IOException gives 500,
		// ErrorException gives 404 and WarningException gives 405. An unsupported action also ends
		// as 404, because WorkflowsService.execute rejects it with ErrorException.
		try {
			log.info(String.format("patchWorkflow(%1$s, %2$s)", uuid, action));

			workflowsService.execute(uuid, action);

			return new ResponseEntity<>(HttpStatus.NO_CONTENT);
		} catch (IOException e) {

			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		} catch (ErrorException e) {

			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		} catch (WarningException e) {

			return new ResponseEntity<>(HttpStatus.METHOD_NOT_ALLOWED);
		}
	}

	@RequestMapping(value="/{uuid}/{name}", method=RequestMethod.PATCH)
	public ResponseEntity<Step> update(
		@PathVariable("uuid") String uuid,
		@PathVariable("name") String name,
		@RequestParam(value = "paused", required = true) boolean paused) {

		try {
			// Spring rejects a request without the required paused parameter before this method
			// runs. A step name that does not match comes back from save as ErrorException and
			// becomes 404.
			return new ResponseEntity<Step>(workflowsService.save(uuid, name, paused), HttpStatus.OK);
		} catch (ErrorException e) {

			return new ResponseEntity<>(HttpStatus.NOT_FOUND);
		}
	}
}
