/*
 * Maps a match score to a MatchType by passing the score to the module that the WorkflowModule
 * base class loaded and initialized from configuration.
 */
package org.drareza.curl.honestbroker.workflow.modules;

import org.drareza.curl.framework.config.common.ModuleConfig;
import org.drareza.curl.honestbroker.workflow.WorkflowVariable;
import org.drareza.curl.module.api.MatchType;
import org.drareza.curl.module.api.MatchTypeModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

public class WorkflowMatchTypeModule extends WorkflowModule {

	public WorkflowMatchTypeModule(ModuleConfig module, WorkflowVariable workflowVariable) throws ErrorException {
		super(module, workflowVariable);
	}
	
	public MatchType process(double score) throws ErrorException, WarningException {
		try {
			Object module = this.getModule();
			// The type is checked on every call rather than at construction. A class that is not a
			// MatchTypeModule fails with an ErrorException naming it, and a WarningException from
			// the module reaches the caller unchanged.
			if (module instanceof MatchTypeModule) {
				return ((MatchTypeModule)module).process(score);
			} else {
				throw new ErrorException(String.format("Unsupported module class %1$s", module.getClass().getName()));
			}
		} catch (WarningException e) {
			throw e;
		}
	}

}
