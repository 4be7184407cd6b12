package org.drareza.curl.site.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;

/**
 * One step of a job's workflow. The rows under job UUID "0" are the template for new jobs.
 */
@Entity
@Getter
@Setter
public class Step {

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
	// WorkflowManager compares the status text, so a new step starts at NONE rather than null.
	private String status = Status.NONE.toString();
	private Date startTime;
	private Date endTime;
}
