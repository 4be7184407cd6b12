/*
 * Captures a read-only snapshot of a workflow step for reporting: the step's name, the given
 * status as text, and its start and end times as formatted strings, with only the times changeable
 * afterwards.
 */
package org.drareza.curl.site.workflow;

import java.text.SimpleDateFormat;

import org.drareza.curl.site.model.Status;
import org.drareza.curl.site.model.Step;

public class WorkflowStatus {

  private String stepName = null;
  private String status = Status.NONE.toString();
  private String startTime = null;
  private String endTime = null;

  /**
   * A null step is allowed and leaves the name and both times null; the status must not be null
   * because its text is taken directly.
   */
  public WorkflowStatus(Step step, Status status) {
    if (step != null) {
      this.stepName = step.getStepName();
    }

    this.status = status.toString();

    // Times render as year, month, day, then hours, minutes, seconds and milliseconds; a missing
    // time stays null rather than empty.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
    if (step != null && step.getStartTime() != null) {
      this.startTime = sdf.format(step.getStartTime());
    }

    if (step != null && step.getEndTime() != null) {
      this.endTime = sdf.format(step.getEndTime());
    }
  }

  // ---------------------------------------------------------
  // ---------------------- GETS / SETS ----------------------
  // ---------------------------------------------------------

  public String getStepName() {
    return stepName;
  }

  public String getStatus() {
    return status;
  }

  public String getStartTime() {
    return startTime;
  }

  public void setStartTime(String startTime) {
    this.startTime = startTime;
  }

  public String getEndTime() {
    return endTime;
  }

  public void setEndTime(String endTime) {
    this.endTime = endTime;
  }
}
