/*
 * Drives a weight-optimization module for one linkage method. The constructor only loads the
 * optimizer class, and init must be called before process. init builds and initializes one
 * DistanceModule per primary variable. It then initializes the optimizer with its configured
 * properties plus both result sets and the distance modules under fixed keys. process passes a
 * weights array to the optimizer as a MultiDoubleValueModule.
 */
package org.drareza.curl.honestbroker.workflow.modules;

import java.sql.ResultSet;
import java.util.HashMap;

import org.drareza.curl.framework.config.common.LinkageMethodConfig;
import org.drareza.curl.framework.config.common.ParameterConfig;
import org.drareza.curl.framework.config.common.PropertyConfig;
import org.drareza.curl.honestbroker.util.ModuleFactory;
import org.drareza.curl.honestbroker.workflow.WorkflowParameter;
import org.drareza.curl.module.api.DistanceModule;
import org.drareza.curl.module.api.Module;
import org.drareza.curl.module.api.MultiDoubleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

public class WorkflowWeightOptimizerModule {
	private LinkageMethodConfig methodConfig;
	private Object module;

	public WorkflowWeightOptimizerModule(LinkageMethodConfig methodConfig) throws ErrorException {
		this.methodConfig = methodConfig;
		module = ModuleFactory.getModule(methodConfig.getWeightOptimizationModule().getClassName());
	}
	
	public void init(ResultSet leftResultSet, ResultSet rightResultSet) throws ErrorException {
		// Entry i is the distance module for primary variable i, so the array handed to the
		// optimizer keeps the configured variable order.
		DistanceModule[] distanceModules = new DistanceModule[methodConfig.getPrimaryVariables().length];
		for (int i = 0; i < distanceModules.length; i++) {
			Object distanceModule = ModuleFactory.getModule(methodConfig.getPrimaryVariables()[i].getModule().getClassName());
			HashMap<String, Object> properties = getProperties(methodConfig.getPrimaryVariables()[i].getModule().getProperties());
			initModule(distanceModule, properties);
			// initModule has already confirmed the object is a Module, but a Module that is not a
			// DistanceModule fails here with a ClassCastException rather than an ErrorException.
			distanceModules[i] = (DistanceModule)distanceModule;
		}
		
		HashMap<String, Object> properties = getProperties(methodConfig.getWeightOptimizationModule().getProperties());
		// These entries are added after the configured properties, so they replace any configured
		// property with the same key.
		properties.put("ResultSet_a", leftResultSet);
		properties.put("ResultSet_b", rightResultSet);
		properties.put("distanceEstimator", distanceModules);
		initModule(module, properties);
	}
	
	public void process(double[] weights) throws ErrorException, WarningException {
        ParameterConfig[] params = methodConfig.getWeightOptimizationModule().getParameters();
        WorkflowParameter[] workflowParameters = new WorkflowParameter[params.length];
        for (int i = 0; i < params.length; i++) {
            workflowParameters[i] = new WorkflowParameter(params[i], null);
        }

		// The caller's array is passed straight through, so any values the module writes into
		// weights are visible to the caller.
		if (module instanceof MultiDoubleValueModule) {
			((MultiDoubleValueModule)module).process(weights);
		} else {
			throw new ErrorException(String.format("Class %1$s does not support MultiDoubleValueModule interface.", module.getClass().getName()));
		}
	}
	
	/**
	 * Later entries with a repeated name overwrite earlier ones; an empty array gives an empty map
	 * that callers still add to.
	 */
	private HashMap<String, Object> getProperties(PropertyConfig[] propertyConfigs) {
        HashMap<String, Object> properties = new HashMap<String, Object>();
        for (int i = 0; i < propertyConfigs.length; i++) {
            properties.put(propertyConfigs[i].getName(), propertyConfigs[i].getValue());
        }
        return properties;
    }
	
	private void initModule(Object module, HashMap<String, Object> properties) throws ErrorException {
		if (module instanceof Module) {
    		try {
				((Module)module).init(properties);
			} catch (Exception e) {
				// Any exception from init, checked or runtime, becomes an ErrorException carrying
				// the class name, the cause message and the cause.
				throw new ErrorException(String.format("An error occurred while initializing the %1$s module. %2$s.", module.getClass().getName(), e.getMessage()), e);
			}
    	} else {
    		throw new ErrorException(String.format("Class %1$s does not support Module interface.", module.getClass().getName()));
    	}
	}
}
