/*
 * Holds a parameter's name and type, copied from its configuration entry, together with the
 * workflow variable it belongs to.
 */
package org.drareza.curl.honestbroker.workflow;

import org.drareza.curl.framework.config.common.ParameterConfig;

public class WorkflowParameter {

	private String name;
	private String value;
	private String type;
	/**
	 * The owning variable is kept but has no getter here.
	 */
	private WorkflowVariable workflowVariable;
	
	/**
	 * @param parameter
	 * @param workflowVariable
	 */
	public WorkflowParameter(ParameterConfig parameter, WorkflowVariable workflowVariable) {
		this.name = parameter.getName();
		this.type = parameter.getType();
		this.workflowVariable  = workflowVariable; 
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

}
