/*
 * Asks dataService to generate the job's network IDs keyed on the configured linkage identifier,
 * and logs before and after the call. Any exception is logged with its stack trace and rethrown as
 * an ErrorException, which stops the workflow at this step.
 */
package org.drareza.curl.honestbroker.workflow.steps;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;

/**
 * The process of generating the network IDs for a job
 */
public class GenerateNetworkIdsWorkflowStep extends AbstractWorkflowStep {

	private static final Logger log = Logger.getLogger(GenerateNetworkIdsWorkflowStep.class);
	
	@Override
	public void execute() throws ErrorException {

		// generate network IDs
		try {
			log.info(String.format("Calling dataService.executeGenerateNetworkIds(%1$s, %2$s", config.getJob().getUuid(), config.getLinkageIdentifier()));
			dataService.executeGenerateNetworkIds(config.getJob(), config.getLinkageIdentifier());
			// This line is reached only when the call returns without throwing.
			log.info("Returned from dataService.executeGenerateNetworkIds");
		}
		catch (Exception e) {
			log.error("Excption thrown while executing dataService.executeGenerateNetworkIds", e);
			throw new ErrorException("Error while attempting to generate network IDs. " + e.getMessage(), e);
		}
	}
}
