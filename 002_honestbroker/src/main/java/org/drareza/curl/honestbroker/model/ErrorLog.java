package org.drareza.curl.honestbroker.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * An error or warning that a step of a job recorded.
 */
@Entity
public class ErrorLog {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String jobUuid;
	private String stepName;
	private String type;

	/**
	 * Messages may hold whole exception texts, so the column is unbounded.
	 */
	@Column(columnDefinition = "text")
	private String message;

	public ErrorLog() {
	}

	public ErrorLog(String jobUuid, String stepName, String type, String message) {
		this.jobUuid = jobUuid;
		this.stepName = stepName;
		this.type = type;
		this.message = message;
	}

	public Long getId() {
		return id;
	}

	public String getJobUuid() {
		return jobUuid;
	}

	public String getStepName() {
		return stepName;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}
}
