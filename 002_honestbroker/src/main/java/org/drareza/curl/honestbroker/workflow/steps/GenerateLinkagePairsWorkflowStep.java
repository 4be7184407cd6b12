package org.drareza.curl.honestbroker.workflow.steps;

import java.util.HashSet;

import org.drareza.curl.framework.config.common.LinkageMethodConfig;
import org.drareza.curl.module.api.exception.ErrorException;

/**
 * The process of generating the list of pairs to compare for linking.
 */
public class GenerateLinkagePairsWorkflowStep extends AbstractWorkflowStep {

	@Override
	public void execute() throws ErrorException {
		
    	// get all distinct blocking variables for the job
    	HashSet<String> blockingVariables = new HashSet<String>();
    	// Methods that share a blocking variable collapse into one entry, so pairs are generated
    	// once per variable rather than once per method.
    	for(LinkageMethodConfig method : config.getLinkageMethods()) {
    		blockingVariables.add(method.getBlockingVariable());
    	}
    	
    	// generate linkage pairs for each blocking variable
    	for(String blockingVariable : blockingVariables) {
    		
			try {
				// The first failure aborts the remaining variables. HashSet iteration order is
				// unspecified, so which variables were already done varies.
				dataService.executeGenerateLinkagePairs(config.getJob(), blockingVariable, config.getMaxBlockSize());
			}
			catch (Exception e) {
				throw new ErrorException(String.format("Error while attempting to generate linkage paris blocking variable %1$s. %2$s", blockingVariable, e.getMessage()),e);
			}
    	}
	}
}
