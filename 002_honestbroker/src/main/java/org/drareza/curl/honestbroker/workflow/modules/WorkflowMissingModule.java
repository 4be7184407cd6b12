/*
 * Passes the distances and weights arrays to the configured module as a MissingModule; the
 * WorkflowModule base class loaded and initialized that module from configuration.
 */
package org.drareza.curl.honestbroker.workflow.modules;

import org.drareza.curl.framework.config.common.ModuleConfig;
import org.drareza.curl.honestbroker.workflow.WorkflowVariable;
import org.drareza.curl.module.api.MissingModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

public class WorkflowMissingModule extends WorkflowModule {

	public WorkflowMissingModule(ModuleConfig module, WorkflowVariable workflowVariable) throws ErrorException {
		super(module, workflowVariable);
	}
	
	public void process(double[] distances, double[] weights) throws ErrorException, WarningException {
		try {
			Object module = this.getModule();
			// No value is returned, and Java passes the array references, so any element the
			// module changes in distances or weights is seen by the caller. Any other module type
			// gives an ErrorException.
			if (module instanceof MissingModule) {
				((MissingModule)module).process(distances, weights);
			} else {
				throw new ErrorException(String.format("Unsupported module class %1$s", module.getClass().getName()));
			}
		} catch (WarningException e) {
			throw e;
		}
	}

}
