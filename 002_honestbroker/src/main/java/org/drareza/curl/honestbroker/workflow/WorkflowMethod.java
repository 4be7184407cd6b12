package org.drareza.curl.honestbroker.workflow;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.drareza.curl.framework.config.common.LinkageMethodConfig;
import org.drareza.curl.framework.config.common.VariableConfig;
import org.drareza.curl.honestbroker.workflow.modules.WorkflowMatchScoreModule;
import org.drareza.curl.honestbroker.workflow.modules.WorkflowMatchTypeModule;
import org.drareza.curl.honestbroker.workflow.modules.WorkflowMissingModule;
import org.drareza.curl.honestbroker.workflow.steps.WorkflowStep;
import org.drareza.curl.module.api.MatchType;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * The Class WorkflowMethod.
 */
public class WorkflowMethod {

	/** The log. */
	private static final Logger log = Logger.getLogger(WorkflowMethod.class);
	
	/** The method index. */
	private int methodIndex;
	
	/** The data service. */
	private DataService dataService;
	
	/** The step. */
	private WorkflowStep step;

	/** The match score module. */
	private WorkflowMatchScoreModule matchScoreModule = null;
	
	/** The match type module. */
	private WorkflowMatchTypeModule matchTypeModule = null;
	
	/** The missing module. */
	private WorkflowMissingModule missingModule = null;

	/** The primary variables. */
	private WorkflowVariable[] primaryVariables;
	
	/** The secondary variables. */
	private WorkflowVariable[] secondaryVariables;
	
	/** The blocking variable name. */
	private String blockingVariableName;
	
	/** The default primary weights. */
	private double[] defaultPrimaryWeights;

	/** The default secondary weights. */
	private double[] defaultSecondaryWeights;
	
	/**
	 * Initializes this linkage method.
	 * Primarily, this creates the workflow variables and modules from the method configuration. 
	 * It also loads variable weights from the database. 
	 *
	 * @param methodConfig The method configuration instance 
	 * @param methodIndex The index of this method in the array of methods. 
	 * @param step The step owning this method 
	 * @param dataService The data service.
	 * @throws ErrorException The error exception
	 */
	public void init(LinkageMethodConfig methodConfig, int methodIndex, WorkflowStep step, DataService dataService ) throws ErrorException
	{
		this.methodIndex = methodIndex;
		this.step = step;
		this.dataService = dataService;
		if( methodConfig.getMatchScoreModule() != null )
		{
			// A missing module stays null. Validate refuses a probabilistic method without a match
			// score or match type module, so only the missing treatment module may be absent here.
			matchScoreModule = new WorkflowMatchScoreModule(methodConfig.getMatchScoreModule(), null);
		}
		if( methodConfig.getMatchTypeModule() != null )
		{
			matchTypeModule = new WorkflowMatchTypeModule(methodConfig.getMatchTypeModule(), null);
		}
		if( methodConfig.getMissingTreatmentModule() != null )
		{
			missingModule = new WorkflowMissingModule(methodConfig.getMissingTreatmentModule(), null);
		}
		blockingVariableName = methodConfig.getBlockingVariable();
		VariableConfig[] variables = methodConfig.getPrimaryVariables();
		// The arrays are sized from the config, so an empty variable list gives zero-length
		// arrays.
		primaryVariables = new WorkflowVariable[variables.length];
		for( int i = 0; i < variables.length; i++)
		{
			primaryVariables[i] = new WorkflowVariable(variables[i], step);
		}
		// process pairs primaryWeights[i] with primaryDistances[i], so the returned weights must
		// follow the order of primaryVariables. The secondary weights must likewise follow
		// secondaryVariables.
		defaultPrimaryWeights = dataService.queryWeight(step.getConfig().getJob(), methodIndex, variables);
		variables = methodConfig.getSecondaryVariables();
		secondaryVariables = new WorkflowVariable[variables.length];
		for( int i = 0; i < variables.length; i++)
		{
			secondaryVariables[i] = new WorkflowVariable(variables[i], step);
		}
		defaultSecondaryWeights = dataService.queryWeight(step.getConfig().getJob(), methodIndex, variables);
	}
	
	/**
	 * Compare candidate linkages with this method instance.
	 *
	 * @param resultSet The results set containing the candidate linkages.
	 * @throws ErrorException Error exception
	 * @throws WarningException Warning exception
	 */
	public void process(ResultSet resultSet) throws ErrorException, WarningException
	{
		double[] primaryDistances = new double[primaryVariables.length];
		double[] secondaryDistances = new double[secondaryVariables.length];
		
		// Clone default weights so we can modify them locally without changing the defaults.
		double[] primaryWeights = defaultPrimaryWeights.clone();
		double[] secondaryWeights = defaultSecondaryWeights.clone();
		
		try
		{
			for( int i = 0; i < primaryVariables.length; i++)
			{
				// Columns are named left_<variable> and right_<variable>, and the result set must
				// carry both for every variable. A SQL NULL reaches the distance module as null.
				String leftValue = resultSet.getString(String.format("left_%1$s", primaryVariables[i].getName()));
				String rightValue = resultSet.getString(String.format("right_%1$s", primaryVariables[i].getName()));
				primaryDistances[i] = primaryVariables[i].process(leftValue, rightValue);
			}
			
			for( int i = 0; i < secondaryVariables.length; i++)
			{
				String leftValue = resultSet.getString(String.format("left_%1$s", secondaryVariables[i].getName()));
				String rightValue = resultSet.getString(String.format("right_%1$s", secondaryVariables[i].getName()));
				secondaryDistances[i] = secondaryVariables[i].process(leftValue, rightValue);
			}
		
			if( missingModule != null )
			{
				// The missing module receives the per-row clones, so any change it makes to the
				// weights stays with this row.
				missingModule.process(primaryDistances, primaryWeights);
			}
			// The score uses only the primary distances and weights.
			double matchScore = matchScoreModule.process(primaryDistances, primaryWeights);
			MatchType matchType = matchTypeModule.process(matchScore);
			// The row's method_index, not this.methodIndex, is what goes into the inserted result.
			int methodIndex = resultSet.getInt("method_index");
			long leftUid = resultSet.getLong("left_uid");
			long rightUid = resultSet.getLong("right_uid");
			String blockingVariableValue = resultSet.getString("blocking_variable_value");
			// Only non-matches are skipped, and every other match type is stored.
			if( matchType != MatchType.NON_MATCH)
			{
				dataService.insertResult(step.getConfig().getJob(), methodIndex, leftUid, rightUid, blockingVariableName, blockingVariableValue, matchScore, matchType);
			}
		}
		catch(SQLException e)
		{
			throw new ErrorException(String.format("Error while processing linkage"), e);
		}
	}

	/**
	 * Gets the match score module.
	 *
	 * @return the matchScoreModule
	 */
	public WorkflowMatchScoreModule getMatchScoreModule() {
		return matchScoreModule;
	}

	/**
	 * Gets the match type module.
	 *
	 * @return the matchTypeModule
	 */
	public WorkflowMatchTypeModule getMatchTypeModule() {
		return matchTypeModule;
	}

	/**
	 * Gets the missing module.
	 *
	 * @return the missingModule
	 */
	public WorkflowMissingModule getMissingModule() {
		return missingModule;
	}

	/**
	 * Gets the primary variables.
	 *
	 * @return the primaryVariables
	 */
	public WorkflowVariable[] getPrimaryVariables() {
		return primaryVariables;
	}

	/**
	 * Gets the secondary variables.
	 *
	 * @return the secondaryVariables
	 */
	public WorkflowVariable[] getSecondaryVariables() {
		return secondaryVariables;
	}

	/**
	 * Gets the blocking variable name.
	 *
	 * @return the blockingVariableName
	 */
	public String getBlockingVariableName() {
		return blockingVariableName;
	}

	
}
