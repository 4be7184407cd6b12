/*
 * Makes a read-only snapshot of one workflow step for status reports: the step name, the given
 * status as text, and the step's start and end times as strings. WorkflowManager.getStatus builds
 * one from its current step.
 */
package org.drareza.curl.honestbroker.workflow;

import java.text.SimpleDateFormat;

import org.drareza.curl.honestbroker.model.Status;
import org.drareza.curl.honestbroker.model.Step;

public class WorkflowStatus {

	private String stepName = null;
	private String status = Status.NONE.toString();
	private String startTime = null;
	private String endTime = null;
	
	public WorkflowStatus(Step step, Status status)
	{
		// A null step leaves the name and both times null, so only the status is reported.
		if( step != null )
		{
			stepName = step.getStepName();
		}
		this.status = status.toString();
		// Times print as eight date digits, a space, then hours, minutes, seconds and
		// milliseconds; an unset time stays null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
		if( step != null && step.getStartTime() != null) startTime = sdf.format(step.getStartTime());
		if( step != null && step.getEndTime() != null) endTime = sdf.format(step.getEndTime());
	}
	/**
	 * @return the stepName
	 */
	public String getStepName() {
		return stepName;
	}
	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}
	
	/**
	 * @return the startTime
	 */
	public String getStartTime() {
		return startTime;
	}

	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the endTime
	 */
	public String getEndTime() {
		return endTime;
	}

	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
		
}
