package org.drareza.curl.honestbroker.model;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * ErrorLogRepository provides autowired persistence for error log entries.
 */
@Repository
public interface ErrorLogRepository extends JpaRepository<ErrorLog, Long> {
	/**
	 * Get a list of all error entries for this job and step, ordered by ID.
	 *
	 * @param uuid UUID of the job
	 * @param stepName Name of the step this log entry belongs to
	 * @return List of entries requested, ordered by ID.
	 */
	public List<ErrorLog> findAllByJobUuidAndStepNameOrderById(String uuid, String stepName);

	/**
	 * Count all log entries for this job and step.
	 *
	 * @param uuid     UUID for the job
	 * @param stepName Step name for a step in the job
	 * @return the total count of entries found in the database.
	 */
	public long countByJobUuidAndStepName(String uuid, String stepName);

	/**
	 * Delete all log entries for this job.
	 *
	 * @param uuid UUID for the job
	 * @return number of rows removed
	 */
	public long deleteByJobUuid(String uuid);

	/**
	 * Delete all log entries for this job and step.
	 *
	 * @param uuid     UUID for the job
	 * @param stepName Step name for a step in the job
	 * @return number of rows removed
	 */
	public long deleteByJobUuidAndStepName(String uuid, String stepName);
}
