package org.drareza.curl.honestbroker.model;

/**
 * This gives a human readable status for each workflow step.
 */
public enum Status {
	/**
	 * The task has just been created.
	 */
	NONE,

	/**
	 * The task has been started and is now running.
	 */
	RUNNING,

	/**
	 * The task is paused.
	 */
	PAUSED,

	/**
	 * The task has completed.
	 */
	COMPLETED,

	/**
	 * The task has an unresolved error.
	 */
	ERROR,

	/**
	 * The job has been cancelled.
	 */
	CANCELED
}
