/*
 * Computes a distance between a left and a right value by handing them to the module that the
 * WorkflowModule base class loaded and initialized from its configuration.
 */
package org.drareza.curl.honestbroker.workflow.modules;

import org.drareza.curl.framework.config.common.ModuleConfig;
import org.drareza.curl.honestbroker.workflow.WorkflowVariable;
import org.drareza.curl.module.api.DistanceModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

public class WorkflowDistanceModule extends WorkflowModule {

	public WorkflowDistanceModule(ModuleConfig module, WorkflowVariable workflowVariable) throws ErrorException {
		super(module, workflowVariable);
	}
	
	public double process(Object leftValue, Object rightValue) throws ErrorException, WarningException {
		try {
			Object module = this.getModule();
			// The module class comes from configuration, so its type is only checked here.
			// Anything other than a DistanceModule yields an ErrorException naming the class, and
			// a WarningException from the module reaches the caller unchanged.
			if (module instanceof DistanceModule) {
				return ((DistanceModule)module).process(leftValue, rightValue);
			} else {
				throw new ErrorException(String.format("Unsupported module class %1$s", module.getClass().getName()));
			}
		} catch (WarningException e) {
			throw e;
		}
	}

}
