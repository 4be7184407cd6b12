/*
 * Loads the module class named in a ModuleConfig, initializes it with the configured properties as
 * a name-to-value map, and builds one WorkflowParameter per configured parameter, each bound to
 * the given workflow variable. Subclasses get the module through getModule and cast it to the
 * interface they need. Construction fails with an ErrorException when the object is not a Module
 * or its init throws.
 */
package org.drareza.curl.honestbroker.workflow.modules;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.drareza.curl.framework.config.common.ModuleConfig;
import org.drareza.curl.framework.config.common.ParameterConfig;
import org.drareza.curl.framework.config.common.PropertyConfig;
import org.drareza.curl.honestbroker.util.ModuleFactory;
import org.drareza.curl.honestbroker.workflow.WorkflowParameter;
import org.drareza.curl.honestbroker.workflow.WorkflowVariable;
import org.drareza.curl.module.api.Module;
import org.drareza.curl.module.api.exception.ErrorException;

public class WorkflowModule {
	private final static Logger log = Logger.getLogger(WorkflowModule.class);
    private Object module;
    private WorkflowParameter[] workflowParameters;
    private WorkflowVariable workflowVariable;

    public WorkflowModule(ModuleConfig module, WorkflowVariable workflowVariable) throws ErrorException {
        this.module = ModuleFactory.getModule(module.getClassName());

        PropertyConfig[] props = module.getProperties();
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Property names are map keys, so when a name repeats, the later entry overwrites the
        // earlier one.
        for (int i = 0; i < props.length; i++) {
            map.put(props[i].getName(), props[i].getValue());
        }
        // Initialization runs before the parameters are built, so an init failure aborts
        // construction before any WorkflowParameter exists.
        this.init(this.module, map);

        ParameterConfig[] params = module.getParameters();
        this.workflowParameters = new WorkflowParameter[params.length];
        for (int i = 0; i < params.length; i++) {
            this.workflowParameters[i] = new WorkflowParameter(params[i], workflowVariable);
        }

        this.workflowVariable = workflowVariable;
    }

    private void init(Object module, HashMap<String, Object> map) throws ErrorException {
    	if (module instanceof Module) {
    		try {
				((Module)module).init(map);
			} catch (Exception e) {
				// Every exception from init, checked or runtime, is wrapped with the module class
				// name and the cause message, and the cause is kept.
				throw new ErrorException(String.format("An error occurred while initializing the %1$s module. %2$s.", module.getClass().getName(), e.getMessage()), e);
			}
    	} else {
    		throw new ErrorException(String.format("Class %1$s does not support Module interface.", module.getClass().getName()));
    	}
    }
    
    public Object getModule() {
    	return this.module;
    }
    
    public WorkflowParameter[] getWorkflowParameters() {
        return this.workflowParameters;
    }

    public WorkflowVariable getWorkflowVariable() {
        return this.workflowVariable;
    }
}
