package org.drareza.curl.honestbroker.workflow;

import org.drareza.curl.framework.config.common.ModuleConfig;
import org.drareza.curl.framework.config.common.VariableConfig;
import org.drareza.curl.honestbroker.workflow.modules.WorkflowDistanceModule;
import org.drareza.curl.honestbroker.workflow.steps.WorkflowStep;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * The Class WorkflowVariable.
 */
public class WorkflowVariable {

	/** The name of this workflow variable. */
	private String name;
	
	/** The value of this workflow variable. */
	private Object value;

	/** The workflow step that owns this variable. */
	protected WorkflowStep workflowStep;
	
	/** The distance module of this variable. */
	private WorkflowDistanceModule distanceModule;

	/**
	 * Instantiates a new workflow variable.
	 *
	 * @param variable the variable configuration instance
	 * @param workflowStep the workflow step 
	 * @throws ErrorException the error exception
	 */
	public WorkflowVariable(VariableConfig variable, WorkflowStep workflowStep) throws ErrorException
	{
		// Each variable owns its own distance module, built from the variable's module config, and
		// passes itself to the module as its owner.
		this.workflowStep = workflowStep;
		this.name = variable.getName();
		ModuleConfig module = variable.getModule();
		distanceModule = new WorkflowDistanceModule(module, this);
	}
	
	/**
	 * Processes this workflow variable using the left and right values.
	 * The distance module computes the distance between the values.
	 *
	 * @param left Value in the left dataset
	 * @param right Value in the right dataset
	 * @return the distance between the left and right values
	 * @throws ErrorException The error exception
	 * @throws WarningException The warning exception
	 */
	public double process(Object left, Object right) throws ErrorException, WarningException
	{
		// No conversion happens here. WorkflowMethod passes the raw strings from the result set,
		// and any of them may be null.
		return distanceModule.process(left, right);		
	}
	
	/**
	 * Returns the variable name.
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// toString returns the name so that the variable prints by name in logs and messages. It
		// is null when the config gave no name.
		return getName();
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public Object getValue() {
		return value;
	}

}
