/*
 * JPA entity for one step of a job's workflow: the job it belongs to, its name and place in the
 * order, the class that runs it, its input and output files, its flags, status text and times. The
 * id comes from the database on save, and a new step has the NONE status text with no times set.
 */
package org.drareza.curl.honestbroker.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A step of a job's workflow. The default steps are stored under the job UUID "0" and copied for
 * each new job. A new step's status is Status.NONE as text.
 */
@Entity
public class Step {
	/**
	 * Null until the entity is saved, because an identity column assigns it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String jobUuid;
	private String stepName;
	private int stepOrder;
	private String className;
	private String inputFile;
	private String outputFile;
	private boolean multithreaded;
	private boolean paused;
	/**
	 * Kept as text, not as the enum, so readers compare strings; a new step reads "NONE" in the
	 * application tests.
	 */
	private String status = Status.NONE.toString();
	/**
	 * Both times stay null until they are set.
	 */
	private Date startTime;
	private Date endTime;

	public Step() {
	}

	public Long getId() {
		return id;
	}

	public String getJobUuid() {
		return jobUuid;
	}

	public void setJobUuid(String jobUuid) {
		this.jobUuid = jobUuid;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public int getStepOrder() {
		return stepOrder;
	}

	public void setStepOrder(int stepOrder) {
		this.stepOrder = stepOrder;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getInputFile() {
		return inputFile;
	}

	public void setInputFile(String inputFile) {
		this.inputFile = inputFile;
	}

	public String getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}

	public boolean isMultithreaded() {
		return multithreaded;
	}

	public void setMultithreaded(boolean multithreaded) {
		this.multithreaded = multithreaded;
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
}
