/*
 * Holds the shared state of a workflow step: init copies settings out of a property map, run wraps
 * the subclass's execute and turns its outcome into a Status plus a stored exception, and cancel
 * raises a flag the running code is expected to poll. init must come before run, since run relies
 * on the fields it fills.
 */
package org.drareza.curl.site.workflow.steps;

import java.util.HashMap;

import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.site.api.errors.ErrorsService;
import org.drareza.curl.site.config.site.SiteConfigFile;
import org.drareza.curl.site.model.Status;

/* Abstract implementation of the WorkflowStep interface */
public abstract class AbstractWorkflowStep implements WorkflowStep {

  protected HashMap<String, Object> properties;

  private long maxWarningsDisplayedPerThread;
  private char sourceFieldDelimiter;
  private boolean sourceIgnoreQuotations;
  private char sourceQuoteCharacter;
  private char sourceEscapeCharacter;
  private int sourceMultilineLimit;
  /**
   * Volatile so that a cancel issued from another thread is seen by the thread running execute.
   */
  protected volatile boolean isCanceled = false;
  protected SiteConfigFile config = null;
  protected ErrorsService errorsService = null;
  protected String uuid;
  protected int threadNumber;
  protected Status status = Status.NONE;
  /**
   * Stays null unless run ended in ERROR or CANCELED.
   */
  protected ErrorException exception = null;

  /**
   * Incremented by subclasses once per record read; it offsets the starting line in
   * getLastLineNumberProcessed.
   */
  protected long numberOfRecordsProcessed = 0;

  @Override
  public void init(HashMap<String, Object> properties) throws ErrorException {
    // A copy, so later changes to the caller's map do not reach this step; the casts below still
    // read the caller's map.
    this.properties = new HashMap<String, Object>(properties);

    // Each cast unboxes, so a missing key throws NullPointerException and a value boxed as another
    // type throws ClassCastException.
    maxWarningsDisplayedPerThread = (long) properties.get("maxWarningsDisplayedPerThread");
    sourceFieldDelimiter = (char) properties.get("sourceFieldDelimiter");
    sourceQuoteCharacter = (char) properties.get("sourceQuoteCharacter");
    sourceEscapeCharacter = (char) properties.get("sourceEscapeCharacter");
    sourceIgnoreQuotations = (boolean) properties.get("sourceIgnoreQuotations");
    sourceMultilineLimit = (int) properties.get("sourceMultilineLimit");

    config = (SiteConfigFile) properties.get("siteConfig");
    errorsService = (ErrorsService) properties.get("errorsService");
    uuid = (String) properties.get("uuid");
    threadNumber = (int) properties.get("threadNumber");

    status = Status.NONE;
  }

  @Override
  public void cancel() {
    isCanceled = true;
  }

  @Override
  public void run() {
    // A runtime exception ends the step in ERROR like an ErrorException.
    try {
      // reset status and execute task
      status = Status.RUNNING;

      execute();

      status = Status.COMPLETED;
    } catch (ErrorException e) {
      status = Status.ERROR;
      exception = e;
    } catch (InterruptedException e) {
      status = Status.CANCELED;
      exception = new ErrorException(e.getMessage());
    } catch (RuntimeException e) {
      status = Status.ERROR;
      exception = new ErrorException(e.toString(), e);
    }
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  @Override
  public long getNumberOfRecordsProcessed() {
    return numberOfRecordsProcessed;
  }

  @Override
  public long getLastLineNumberProcessed() {
    // Requires startingLineNumber in the map; with 100 and 25 records processed the result is 125.
    int startingLineNumber = (int) properties.get("startingLineNumber");
    return startingLineNumber + numberOfRecordsProcessed;
  }

  // ---------------------------------------------------------
  // ---------------------- GETS / SETS ----------------------
  // ---------------------------------------------------------

  public long getMaxWarningsDisplayedPerThread() {
    return maxWarningsDisplayedPerThread;
  }

  public char getSourceFieldDelimiter() {
    return sourceFieldDelimiter;
  }

  public boolean isSourceIgnoreQuotations() {
    return sourceIgnoreQuotations;
  }

  public char getSourceQuoteCharacter() {
    return sourceQuoteCharacter;
  }

  public char getSourceEscapeCharacter() {
    return sourceEscapeCharacter;
  }

  public int getSourceMultilineLimit() {
    return sourceMultilineLimit;
  }

  @Override
  public Status getStatus() {
    return status;
  }

  @Override
  public ErrorException getException() {
    return exception;
  }
}
