package org.drareza.curl.honestbroker.workflow.steps;

import java.util.HashMap;

import org.drareza.curl.framework.config.HonestBrokerConfigFile;
import org.drareza.curl.honestbroker.model.Status;
import org.drareza.curl.module.api.exception.ErrorException;

/**
 * A common interface for all workflow steps 
 */
public interface WorkflowStep extends Runnable {
	// the field separator of the intermediate files
	public static final char INTERMEDIATE_SEPARATOR = '\t';
	// the quote char
	public static final char INTERMEDIATE_QUOTE_CHAR = '\"';
	// the escape char
	public static final char INTERMEDIATE_ESCAPE_CHAR = '\\';
	// the used date format
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	
	/**
	 * initialise the step
	 * @param parameters the parameters of the step
	 * @throws ErrorException when an error occurred
	 */
	public void init(HashMap<String, Object> parameters) throws ErrorException;
	
	/**
	 * execute the step
	 * @throws ErrorException when an error occurred 
	 * @throws InterruptedException when the current thread has been interrupted
	 */
	public void execute() throws ErrorException, InterruptedException;

	/**
	 * interrupt the step
	 */
	public void cancel();

	/**
	 * get the current config
	 * @return The config
	 */
	public HonestBrokerConfigFile getConfig();
	
	/**
	 * get the current status
	 * @return the status
	 */
	public Status getStatus();
	
	/**
	 * get the exception that occurred
	 * @return null if status is not error, else the exception
	 */
	public ErrorException getException();
	
	/**
	 * get the number of records processed so far
	 * @return the number of records processed so far
	 */
	public long getNumberOfRecordsProcessed();
}
