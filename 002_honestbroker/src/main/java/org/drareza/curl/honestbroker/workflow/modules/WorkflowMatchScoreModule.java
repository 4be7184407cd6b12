/*
 * Computes one match score from parallel arrays of distances and weights by handing both arrays to
 * the module that the WorkflowModule base class loaded and initialized from configuration.
 */
package org.drareza.curl.honestbroker.workflow.modules;

import org.drareza.curl.framework.config.common.ModuleConfig;
import org.drareza.curl.honestbroker.workflow.WorkflowVariable;
import org.drareza.curl.module.api.MatchScoreModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

public class WorkflowMatchScoreModule extends WorkflowModule {

	public WorkflowMatchScoreModule(ModuleConfig module, WorkflowVariable workflowVariable) throws ErrorException {
		super(module, workflowVariable);
	}
	
	public double process(double distances[], double[] weights) throws ErrorException, WarningException {
		try {
			Object module = this.getModule();
			// The configured class is only checked when process runs. Anything other than a
			// MatchScoreModule fails with an ErrorException naming the class, and a
			// WarningException raised by the module reaches the caller unchanged.
			if (module instanceof MatchScoreModule) {
				return ((MatchScoreModule)module).process(distances, weights);
			} else {
				throw new ErrorException(String.format("Unsupported module class %1$s", module.getClass().getName()));
			}
		} catch (WarningException e) {
			throw e;
		}
	}

}
