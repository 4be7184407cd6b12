package org.drareza.curl.honestbroker.model;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * StepRepository provides autowired persistence for a job's workflow steps.
 */
@Repository
public interface StepRepository extends JpaRepository<Step, Long> {
	/**
	 * Get the number of steps for this job.
	 *
	 * @param uuid UUID of the job
	 * @return count of steps
	 */
	public Long countByJobUuid(String uuid);

	/**
	 * Get an ordered list all steps for this job.
	 *
	 * @param uuid UUID of the job
	 * @return the list sorted by step order, lowest-to-highest
	 */
	public List<Step> findAllByJobUuidOrderByStepOrderAsc(String uuid);

	/**
	 * Find a step matching this job, using its name. The name may be duplicated across jobs, but is expected to be
	 * unique across a single job.
	 *
	 * @param uuid     UUID for the job
	 * @param stepName name of the step to return
	 * @return the step that matches
	 */
	public Step findByJobUuidAndStepName(String uuid, String stepName);

	/**
	 * Delete all steps for the job with this UUID.
	 *
	 * @param uuid UUID of the job
	 */
	public void deleteByJobUuid(String uuid);
}
