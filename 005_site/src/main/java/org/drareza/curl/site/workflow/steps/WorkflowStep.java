/*
 * Contract for a runnable pipeline step: callers init it with a property map, then execute it, and
 * can cancel it or poll its status, progress counters and captured exception.
 */
package org.drareza.curl.site.workflow.steps;

import java.util.HashMap;

import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.site.model.Status;

public interface WorkflowStep extends Runnable {
    /**
     * Tab, double quote and backslash form the delimiter, quote and escape characters for
     * intermediate files.
     */
    public final static char INTERMEDIATE_SEPARATOR 	= '\t';
    public final static char INTERMEDIATE_QUOTE_CHAR 	= '"';
    public final static char INTERMEDIATE_ESCAPE_CHAR 	= '\\';
    /**
     * Pattern for parsing dates such as the job expiration.
     */
    public final static String DATE_FORMAT              = "yyyy-MM-dd";

	void init(HashMap<String, Object> properties) throws ErrorException;
    void execute() throws ErrorException, InterruptedException;
    void cancel();
    String getValue(String name, String type);
    void setValue(String variableName, String value);
    Status getStatus();
    ErrorException getException();
    String getUuid();
    long getNumberOfRecordsProcessed();
    long getLastLineNumberProcessed();
}
