/*
 * Prepares the weighting of non-deterministic linkage methods. It can draw random samples of
 * linkage pairs for each distinct blocking variable, and then stores one weight per primary
 * variable for each non-deterministic method. execute calls the sample, weight and
 * missing-data-rule steps in that order. A method's weights come either from its variable
 * configuration or from a WorkflowWeightOptimizerModule fed with that method's left and right
 * samples. Every weight is saved through dataService.insertWeight under a one-based method index.
 */
package org.drareza.curl.honestbroker.workflow.steps;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.drareza.curl.framework.config.HonestBrokerConfigFile;
import org.drareza.curl.framework.config.common.LinkageMethodConfig;
import org.drareza.curl.framework.config.common.VariableConfig;
import org.drareza.curl.honestbroker.model.MissingDataRule;
import org.drareza.curl.honestbroker.workflow.modules.WorkflowWeightOptimizerModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * The process of creating samples for probablistic match methods
 */
public class SampleCreationWorkflowStep extends AbstractWorkflowStep {

	private static final Logger log = Logger.getLogger(SampleCreationWorkflowStep.class);
	
	@Override
	public void execute() throws ErrorException {
		
		createSampleLinkagePairs();
		createWeights();
		createMissingDataRules();
	}
	
	/**
	 * copy random sample of question pairs
	 */
	private void createSampleLinkagePairs() throws ErrorException {
		
		// Sampling runs only for the RANDOM method. The null check comes first, so a missing
		// sample method skips sampling instead of failing on equals.
		if (config.getSampleMethod() != null && config.getSampleMethod().equals(HonestBrokerConfigFile.SampleMethod.RANDOM)) {
			
	    	// get all distinct blocking variables for the job
	    	HashSet<String> blockingVariables = new HashSet<String>();
	    	// Methods that share a blocking variable collapse into one entry, so three methods
	    	// blocked on two variables create two samples.
	    	for(LinkageMethodConfig method : config.getLinkageMethods()) {
	    		blockingVariables.add(method.getBlockingVariable());
	    	}
			
	    	// create samples for each blocking variable
	    	for(String blockingVariable : blockingVariables) {
				
				try {
					log.info(String.format("Calling executeCreateSample(%1$s, %2$s, %3$s)", jobUuid, blockingVariable, config.getSampleSize()));
					dataService.executeCreateSample(config.getJob(), blockingVariable, config.getSampleSize());
				} 
				catch (Exception e) {
					throw new ErrorException(String.format("Error while attempting to create sample for blocking variable %1$s. %2$s", blockingVariable, e.getMessage()),e);
				}
			}
		}
	}
	
	private void createWeights() throws ErrorException {

		// loop over methods and create weights for each method
		LinkageMethodConfig[] methods = config.getLinkageMethods();
		// The position in the full method list is passed on, deterministic methods included, so
		// stored indexes always match positions in getLinkageMethods().
		for (int methodIndex = 0; methodIndex < methods.length; methodIndex++) {

			LinkageMethodConfig method = methods[methodIndex];

			// skip deterministic methods
			if (method.getType().equals(LinkageMethodConfig.LinkageMethodType.DETERMINISTIC)) {
				continue;
			}
			// A configured optimization module takes precedence over the weights given on the
			// variables.
			if (method.getWeightOptimizationModule() != null) {
				saveOptimizedWeights(methodIndex);
			}
			else {
				saveManualWeights(methodIndex);
			}
		}
	}

	private void saveManualWeights(int methodIndex) throws ErrorException {

		// loop over primary weights and store manual weights
		LinkageMethodConfig method = config.getLinkageMethods()[methodIndex];
		VariableConfig[] primaryVariables = method.getPrimaryVariables();
		for (int i = 0; i < primaryVariables.length; i++) {
			try {
				// Method indexes are stored one-based, so the first method in the list is saved as
				// 1.
				dataService.insertWeight(config.getJob(), methodIndex + 1, primaryVariables[i].getName(), primaryVariables[i].getWeight());
			}
			catch (Exception e) {
				throw new ErrorException(String.format("Error while attempting to create manual weight for variable %1$s. %2$s", primaryVariables[i].getName(), e.getMessage()), e);
			}
		}
	}

	private void saveOptimizedWeights(int methodIndex) throws ErrorException {

		LinkageMethodConfig method = config.getLinkageMethods()[methodIndex];

		// query the left and right samples
		ResultSet left = null;
		ResultSet right = null;
		try {
			// Both samples are keyed by the same one-based index that is later used for inserting
			// the weights.
			left = dataService.querySample(config.getJob(), methodIndex + 1, "left");
			right = dataService.querySample(config.getJob(), methodIndex + 1, "right");
			// pass result sets to weight optimization module
			WorkflowWeightOptimizerModule weightOptimizationModule = new WorkflowWeightOptimizerModule(method);
			weightOptimizationModule.init(left, right);
			// There is one slot per primary variable, and the save loop below reads weights[i] as
			// the weight of primaryVariables[i].
			double[] weights = new double[method.getPrimaryVariables().length];
			
			// process and store weights
			try {
				// A WarningException from the module is recorded in the errors service and
				// escalated to an ErrorException, so an optimization problem stops the whole step.
				weightOptimizationModule.process(weights);
			}
			catch (WarningException e) {
				String message = String.format("Error while attempting process weight optimization in module %1$s.", weightOptimizationModule.getClass().getName());
				errorsService.save(jobUuid, "Sample Creation", "ERROR", message);
				throw new ErrorException(message, e);
			}
			
			for (int i = 0; i < method.getPrimaryVariables().length; i++) {
				VariableConfig variableConfig = method.getPrimaryVariables()[i];
				// The logged index is zero-based, while the stored weight uses methodIndex + 1.
				log.info(String.format("method %1$d, weight[%2$d] = %3$f", methodIndex, i, weights[i]));
				
				try {
					dataService.insertWeight(config.getJob(), methodIndex + 1, variableConfig.getName(), weights[i]);
				}
				catch (Exception e) {
					String message = String.format("Error while attempting to save optimized weight for variable %1$s.", variableConfig.getName());
					errorsService.save(jobUuid, "Sample Creation", "ERROR", message);
					throw new ErrorException(message, e);
				}
			}
		}
		catch (SQLException e) {
			// The failure is saved to the errors service under the Sample Creation stage before it
			// is rethrown, as in the other error paths of this method.
			String message = String.format("Error attemptying to execute weight optimization module %1$s", method.getWeightOptimizationModule().getClassName());
			errorsService.save(jobUuid, "Sample Creation", "ERROR", message);
			throw new ErrorException(message, e);
		}
		finally {
			// Each result set's connection is closed on its own (which closes the result set too),
			// so a failure closing left still lets right be closed.
			if (left != null) {
				try {
					left.getStatement().getConnection().close();
				}
				catch (SQLException e) {}
			}
			if (right != null) {
				try {
					right.getStatement().getConnection().close();
				}
				catch (SQLException e) {}
			}
		}
	}

	/**
	 * generate missing data rules for weighted methods
	 */
	private void createMissingDataRules() throws ErrorException {

		LinkageMethodConfig[] methods = config.getLinkageMethods();
		for (int i = 0; i < methods.length; i++) {

			LinkageMethodConfig method = methods[i];
			// Only PROBABILISTIC methods pass this filter, and every other method type is skipped.
			if (!method.getType().equals(LinkageMethodConfig.LinkageMethodType.PROBABILISTIC)) {
				continue;
			}

			// TODO generate missing data rules for method
		}
	}
	
	/**
	 * Serializes the rules array with a fresh Jackson ObjectMapper and wraps serialization
	 * failures in an ErrorException.
	 */
	private String toJson(MissingDataRule[] rules) throws ErrorException {
		
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writeValueAsString(rules);
		} 
		catch (JsonProcessingException e) {
			throw new ErrorException("An error occurred while attempting to format a missing data rule. " + e.getMessage(), e);
		}
	}
}
