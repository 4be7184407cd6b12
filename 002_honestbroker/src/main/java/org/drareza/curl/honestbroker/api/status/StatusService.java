package org.drareza.curl.honestbroker.api.status;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.drareza.curl.honestbroker.workflow.WorkflowManager;
import org.drareza.curl.honestbroker.workflow.WorkflowStatus;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The StatusService provides the status for all tasks of a job.
 */
@Service
public class StatusService {
	private static final Logger log = Logger.getLogger(StatusService.class);

	// The WorkflowManager encapsulates most of the logic for all tasks.
	@Autowired
	private WorkflowManager workflowManager;

	/**
	 * Ask the WorkflowManager for the status report for this job.
	 *
	 * @param uuid UUID of the job to process
	 * @return WorkflowStatus of the job
	 * @throws ErrorException   If an error occurred.
	 * @throws IOException      If an IO error occurred.
	 * @throws WarningException If a warning occurred.
	 */
	public WorkflowStatus getStatus(String uuid) throws ErrorException, IOException, WarningException {
		// The uuid is forwarded unchanged, with no null or format check. Any exception from the
		// WorkflowManager reaches the caller as is.
		return workflowManager.getStatus(uuid);
	}
}
