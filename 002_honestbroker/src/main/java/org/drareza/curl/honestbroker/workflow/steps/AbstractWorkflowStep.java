/*
 * Holds the state that workflow steps share. The init map supplies the configuration, data service
 * and errors service. run wraps the subclass execute and records a Status and any exception, which
 * callers read back through the getters. init must come before run, since the job id and the
 * services come from it.
 */
package org.drareza.curl.honestbroker.workflow.steps;

import java.util.HashMap;

import org.drareza.curl.framework.config.HonestBrokerConfigFile;
import org.drareza.curl.honestbroker.api.errors.ErrorsService;
import org.drareza.curl.honestbroker.model.Status;
import org.drareza.curl.honestbroker.workflow.DataService;
import org.drareza.curl.module.api.exception.ErrorException;

/**
 * Abstract class that implements workflow step run operations.
 */
public abstract class AbstractWorkflowStep implements WorkflowStep {

    protected HashMap<String, Object> properties;
    /**
     * volatile makes a flag set by cancel on another thread visible to the thread running execute;
     * this class only sets it, and subclasses decide where to check it.
     */
    protected volatile boolean isCanceled = false;
    protected HonestBrokerConfigFile config = null;
    protected DataService dataService;
    protected ErrorsService errorsService = null;
    protected String jobUuid;
    protected Status status = Status.NONE;
    protected ErrorException exception = null;
    /**
     * Stays 0 unless a subclass updates it.
     */
    protected long numberOfRecordsProcessed = 0;

    /**
     * Initializes step properties
     *
     * @param properties
     */
	public void init(HashMap<String, Object> properties) throws ErrorException {
        // A shallow copy: later changes to the caller's map do not alter this step's properties,
        // but the values are shared objects.
        this.properties = new HashMap<String, Object>(properties);
        // A missing key leaves the field null, and a missing honestBrokerConfig makes the next
        // getJob call throw NullPointerException; a value of the wrong type throws
        // ClassCastException.
        this.config = (HonestBrokerConfigFile)properties.get("honestBrokerConfig");
        this.dataService = (DataService)properties.get("dataService");
        this.errorsService = (ErrorsService)properties.get("errorsService");
        this.jobUuid = this.config.getJob().getUuid();
        this.status = Status.NONE;
    }

    /**
     * Flags the step as canceled.
     */
    public void cancel() {
        this.isCanceled = true;
    }

    /**
     * Execution start point.
     */
    public void run() {
        // Status moves from RUNNING to COMPLETED, ERROR or CANCELED. A runtime exception ends the
        // step in ERROR like an ErrorException.
        try {
            this.status = Status.RUNNING;
            this.execute();
            this.status = Status.COMPLETED;
        } catch (ErrorException e) {
            this.status = Status.ERROR;
            this.exception = e;
		} catch (InterruptedException e) {
            // An interrupt counts as a cancellation, and it is still wrapped so that getException
            // always returns an ErrorException.
            this.status = Status.CANCELED;
            this.exception = new ErrorException(e.getMessage(), e);
		} catch (RuntimeException e) {
            this.status = Status.ERROR;
            this.exception = new ErrorException(e.toString(), e);
		}
    }

    public HonestBrokerConfigFile getConfig() {
        return this.config;
    }

    public long getNumberOfRecordsProcessed() {
        return this.numberOfRecordsProcessed;
    }

    public Status getStatus() {
        return this.status;
    }

    public ErrorException getException() {
        return this.exception;
    }
}
