package org.drareza.curl.site.workflow.steps;

import org.drareza.curl.module.api.exception.ErrorException;

/**
 * Workflow step for profiling input files to determine input variable metadata
 */
public class ProfilingWorkflowStep extends AbstractWorkflowStep {

    private long maxWarningsDisplayedPerThread;

    /**
     * Constructor for ProfilingWorkflowStep
     */
    public ProfilingWorkflowStep() {

    }

    /**
     * Executes the profiling step
     *
     * @throws ErrorException
     */
    @Override
    public void execute() throws ErrorException {

    }

    /**
     * Always returns null: this step keeps no variable values, and execute does nothing.
     */
    @Override
    public String getValue(String name, String type) {
        return null;
    }

    /**
     * Sets the value for the named variable
     *
     */
    @Override
    public void setValue(String variableName, String value) {

    }

}
