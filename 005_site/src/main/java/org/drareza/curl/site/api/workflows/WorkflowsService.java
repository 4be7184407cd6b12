/*
 * Reads and writes a job's workflow steps through StepRepository and passes lifecycle actions to
 * WorkflowManager. Steps are keyed by job UUID and step name, and lists come back sorted by
 * stepOrder. The rows stored under job UUID "0" are a template: getOrDefault copies them for a job
 * that has no steps yet, and InitializeDatabase seeds them at startup. Lookups by name throw
 * ErrorException when no row matches, and the controller reports that as 404.
 */
package org.drareza.curl.site.api.workflows;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.site.model.Step;
import org.drareza.curl.site.model.StepRepository;
import org.drareza.curl.site.workflow.WorkflowManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WorkflowsService {
	
	private static final Logger log = Logger.getLogger(WorkflowsService.class);
	
	@Autowired
	private StepRepository stepRepository;

	@Autowired
	private WorkflowManager workflowManager;

	public Collection<Step> get(String uuid){
		return stepRepository.findAllByJobUuidOrderByStepOrderAsc(uuid);
	}

	/**
	 * Same not-found rule as the paused-flag save below, but it changes nothing.
	 */
	public Step get(String uuid, String stepName) throws ErrorException {
		Step step = stepRepository.findByJobUuidAndStepName(uuid, stepName);
		if(step == null) {
			throw new ErrorException(String.format("Step %1$s not found in workflow for job %2$s", stepName, uuid));
		}
		return step;
	}

	public void execute(String uuid, String action) throws IOException, ErrorException, WarningException {
		log.info(String.format("patchWorkflowStep(%1$s, %2$s)", uuid, action));

		// Names are matched case-sensitively with the constant first, so a null action reaches the
		// error branch instead of throwing NullPointerException.
		if("start".equals(action)) {
			workflowManager.start(uuid);
		}else if("resume".equals(action)) {
			workflowManager.resume(uuid);
		}else if("cancel".equals(action)) {
			workflowManager.cancel(uuid);
		}else {
			log.error(String.format("Unsupported action, %1$s", action));
			throw new ErrorException(String.format("Unsupported action, %1$s", action));
		}
	}
	
	@Transactional
	public Step save(String uuid, String stepName, boolean paused) throws ErrorException {
		Step step = stepRepository.findByJobUuidAndStepName(uuid, stepName);
		if(step == null) {
			throw new ErrorException(String.format("Step %1$s not found in workflow for job %2$s", stepName, uuid));
		}

		step.setPaused(paused);
		// saveAndFlush writes at once inside the transaction, so database errors surface here
		// rather than at commit.
		return stepRepository.saveAndFlush(step);
	}

	@Transactional
	public Step save(Step step){
		return stepRepository.saveAndFlush(step);
	}

	@Transactional
	public Collection<Step> getOrDefault(String uuid){
		List<Step> steps = stepRepository.findAllByJobUuidOrderByStepOrderAsc(uuid);

		// Copying happens only when the job has no steps at all. A job with any steps keeps them,
		// even if the template has changed since.
		if(steps.size() < 1) {
			log.info(String.format("Steps for job with UUID %1$s not found. Using default steps to create new ones.", uuid));
			
			//use steps with UUID = 0 as the default
			List<Step> defaultSteps = stepRepository.findAllByJobUuidOrderByStepOrderAsc("0");

			for(Step defaultStep : defaultSteps) {
				// Each listed template field is copied and no id is set, so save inserts a new row
				// under this job's UUID. For example, five template steps give five new rows with
				// the same names and orders.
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
				steps.add(stepRepository.save(step));
			}

			// One flush after the loop writes every copied row before the list is returned.
			stepRepository.flush();
		}

		return steps;
	}

	@Transactional
	public void delete(String uuid) {
		// Removes every step of the job. Passing "0" would remove the template that getOrDefault
		// copies from.
		stepRepository.deleteByJobUuid(uuid);
	}
}
