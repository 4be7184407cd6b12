package org.drareza.curl.honestbroker.api.workflows;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.drareza.curl.honestbroker.model.Step;
import org.drareza.curl.honestbroker.model.StepRepository;
import org.drareza.curl.honestbroker.workflow.WorkflowManager;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The WorkflowsService manages all tasks of a job to be run sequentially. Running the job is delegated to the
 * WorkflowManager; the steps are persisted in the StepRepository.
 */
@Service
public class WorkflowsService {
	private static final Logger log = Logger.getLogger(WorkflowsService.class);

	// Retrieval of Step objects happens in this repository.
	@Autowired
	private StepRepository stepRepository;

	// The WorkflowManager encapsulates more complex task attributes and status, and schedules task execution.
	@Autowired
	private WorkflowManager workflowManager;

	/**
	 * Get a collection of Step objects, one per task
	 *
	 * @param uuid UUID of the job. Passed directly to the repository.
	 * @return Collection of Steps for a job's tasks
	 */
	public Collection<Step> get(String uuid) {
		// There is no existence check. An unknown job gives whatever the repository returns,
		// ordered by stepOrder from lowest to highest.
		return stepRepository.findAllByJobUuidOrderByStepOrderAsc(uuid);
	}

	/**
	 * Get a single step of a job by its name.
	 *
	 * @param uuid     UUID of the job
	 * @param stepName name of the step
	 * @return the matching Step
	 * @throws ErrorException if the step was not found
	 */
	public Step get(String uuid, String stepName) throws ErrorException {
		Step step = stepRepository.findByJobUuidAndStepName(uuid, stepName);
		// A null from the repository means no step with that name in this job. It becomes an
		// ErrorException so the controller can answer 404.
		if (step == null) {
			throw new ErrorException(String.format("Step %1$s not found in workflow for job %2$s", stepName, uuid));
		}

		return step;
	}

	/**
	 * Start running a job, resume it, or cancel a job altogether. The action must match exactly either "start",
	 * "resume", or "cancel".
	 *
	 * @param uuid   The key identifier for the job.
	 * @param action "start", "resume" or "cancel"
	 * @throws IOException      if thrown by the WorkflowManager.
	 * @throws ErrorException   if the action is not "start", "resume", or "cancel", or if thrown by the
	 *                          WorkflowManager.
	 * @throws WarningException if thrown by the WorkflowManager.
	 */
	public void execute(String uuid, String action) throws IOException, ErrorException, WarningException {
		log.info(String.format("patchWorkflowStep(%1$s, %2$s)", uuid, action));

		// The literal is compared against the action, so a null action falls through to the else
		// branch and throws ErrorException instead of NullPointerException. Matching is exact and
		// case-sensitive, so "Start" is rejected.
		if ("start".equals(action)) {
			workflowManager.start(uuid);
		} else if ("resume".equals(action)) {
			workflowManager.resume(uuid);
		} else if ("cancel".equals(action)) {
			workflowManager.cancel(uuid);
		} else {
			log.error(String.format("Unsupported action, %1$s", action));

			throw new ErrorException(String.format("Unsupported action, %1$s", action));
		}
	}

	/**
	 * Change the status to paused or running.
	 *
	 * @param uuid   unique identifier for the job
	 * @param stepName  Since steps aren't identified by unique identifier, a job's step name is used. The names need to be unique across a job.
	 * @param paused true to pause the step, false to unpause it
	 * @return The step that was just paused or unpaused.
	 * @throws ErrorException if the step was not found
	 */
	@Transactional
	public Step save(String uuid, String stepName, boolean paused) throws ErrorException {
		// This is the same lookup and not-found rule as get(uuid, stepName).
		Step step = stepRepository.findByJobUuidAndStepName(uuid, stepName);
		if (step == null) {
			throw new ErrorException(String.format("Step %1$s not found in workflow for job %2$s", stepName, uuid));
		}

		step.setPaused(paused);

		// saveAndFlush writes the change at once, so database errors surface inside this call
		// instead of at commit.
		return stepRepository.saveAndFlush(step);
	}

	/**
	 * Save the step. There's no error handling here.
	 *
	 * @param step Step to be saved
	 * @return Step after saving
	 */
	@Transactional
	public Step save(Step step) {
		return stepRepository.saveAndFlush(step);
	}

	/**
	 * Get a list of this job's steps. If there are none, the default steps are copied to initialize the job's steps.
	 *
	 * @param uuid the key identifier for a job and all of its steps.
	 * @return list of steps: the ones found, or some new ones.
	 */
	@Transactional
	public Collection<Step> getOrDefault(String uuid) {
		List<Step> steps = stepRepository.findAllByJobUuidOrderByStepOrderAsc(uuid);
		// Defaults are copied only when the job has no steps at all; a job with some steps is
		// never topped up. If job "0" has no steps either, an empty list is returned.
		if (steps.size() < 1) {
			log.info(String.format("Steps for job with UUID %1$s not found. Using default steps to create new ones.", uuid));

			// The default steps are stored under the job UUID "0".
			List<Step> defaultSteps = stepRepository.findAllByJobUuidOrderByStepOrderAsc("0");
			// Each default is copied field by field into a new Step, without its id. The rows
			// under job "0" stay untouched and the copies are inserted as new rows.
			for (Step defaultStep : defaultSteps) {
				Step step = new Step();
				step.setJobUuid(uuid);
				step.setStepName(defaultStep.getStepName());
				step.setStepOrder(defaultStep.getStepOrder());
				step.setClassName(defaultStep.getClassName());
				step.setInputFile(defaultStep.getInputFile());
				step.setOutputFile(defaultStep.getOutputFile());
				step.setPaused(defaultStep.isPaused());
				step.setMultithreaded(defaultStep.isMultithreaded());
				step.setStatus(defaultStep.getStatus());
				// The entity returned by save is the one added, so the result holds the persisted
				// copies in the default step order.
				steps.add(stepRepository.save(step));
			}

			// One flush after the loop pushes all inserts to the database before the list is
			// returned.
			stepRepository.flush();
		}

		return steps;
	}

	/**
	 * Remove all steps of a job from the HB database.
	 *
	 * @param uuid unique identifier for this job and all of its steps
	 */
	@Transactional
	public void delete(String uuid) {
		// Spring Data derived delete methods need an active transaction, which @Transactional on
		// this method supplies.
		stepRepository.deleteByJobUuid(uuid);
	}
}
