package org.drareza.curl.site.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An error or warning that a workflow step recorded for a job.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class ErrorLog {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String jobUuid;
	private String stepName;
	private String type;
	// Messages carry exception texts, which can be long.
	@Column(columnDefinition = "text")
	private String message;

	public ErrorLog(String jobUuid, String stepName, String type, String message) {
		this.jobUuid = jobUuid;
		this.stepName = stepName;
		this.type = type;
		this.message = message;
	}
}
