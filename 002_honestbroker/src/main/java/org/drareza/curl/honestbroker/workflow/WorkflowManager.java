package org.drareza.curl.honestbroker.workflow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.drareza.curl.framework.config.HonestBrokerConfigFile;
import org.drareza.curl.framework.config.common.SiteConfig;
import org.drareza.curl.honestbroker.api.errors.ErrorsService;
import org.drareza.curl.honestbroker.api.properties.PropertiesService;
import org.drareza.curl.honestbroker.api.workflows.WorkflowsService;
import org.drareza.curl.honestbroker.model.Config;
import org.drareza.curl.honestbroker.model.Property;
import org.drareza.curl.honestbroker.model.Site;
import org.drareza.curl.honestbroker.model.Status;
import org.drareza.curl.honestbroker.model.Step;
import org.drareza.curl.honestbroker.util.ApplicationProperties;
import org.drareza.curl.honestbroker.util.ModuleFactory;
import org.drareza.curl.honestbroker.workflow.steps.WorkflowStep;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The WorkflowManager class is responsible for managing a thread to executed a workflow
 * Workflow steps are executed in order. <br/>
 * Steps may be paused. <br/>
 * To stop step execution, cancel the main worker thread. 
 * To resume execution at the point where the workflow was paused, start the main worker thread using resume instead of start.
 */

@Component
public class WorkflowManager {
	
	/** The log. */
	private static final Logger log = Logger.getLogger(WorkflowManager.class);
	
	/** The properties service. */
	@Autowired
	private PropertiesService propertiesService;
	
	/** The workflows service. */
	@Autowired
	private WorkflowsService workflowsService;
	
	/** The errors service. */
	@Autowired
	private ErrorsService errorsService;
	
	/** The data service. */
	@Autowired
	private DataService dataService;
	
	/** The uuid. */
	private String uuid = null;
	
	/** The worker thread status. */
	private volatile Future<Status> workerThreadStatus;

	/** The Constant DEFAULT_NUMBER_OF_THREADS. */
	private static final int DEFAULT_NUMBER_OF_THREADS = 1;
	
	/** The number of threads. */
	private int numberOfThreads;
	
	/** The Constant DEFAULT_MAX_ERROR_THRESHOLD. */
	private static final long DEFAULT_MAX_ERROR_THRESHOLD = 10;
	
	/** The max error threshold. */
	private long maxErrorThreshold;
	
	/** The Constant DEFAULT_THREAD_TIMEOUT_IN_MINUTES. */
	private static final long DEFAULT_THREAD_TIMEOUT_IN_MINUTES = 60;
	
	/** The thread timeout in minutes. */
	private long threadTimeoutInMinutes;

	/** The config. */
	private HonestBrokerConfigFile config;

	/** The current workflow step. */
	private volatile Step currentWorkflowStep;

	/**
	 * Initializes this instance.
	 *
	 * @param uuid The UUID of the base job
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ErrorException the error exception
	 * @throws WarningException the warning exception
	 */
	private void init(String uuid) throws IOException, ErrorException, WarningException
	{
		// init refuses to run while a worker is live, because executeTask reads the uuid field and
		// switching it would redirect the running task to another job.
		log.info(String.format("init(%1$s)", uuid));
		if( workerThreadStatus != null && (! workerThreadStatus.isCancelled()) && (! workerThreadStatus.isDone()) )
		{
			throw new WarningException(String.format("Cannot initialize new job. Job with uuid %1$s is currently executing.", this.uuid)); 				
		}
		// Dropping the old future makes getStatus report the new job's stored step status instead
		// of the previous job's outcome.
		workerThreadStatus = null;
		this.uuid = uuid;
		loadProperties();
		loadConfig();
		Collection<Step> steps = workflowsService.getOrDefault(uuid);
		// After the scan, currentWorkflowStep is the first step not COMPLETED. When every step is
		// completed it is the last step, and when there are no steps it stays null.
		currentWorkflowStep = null;
		// Find the current workflow step according to the latest set of steps for the model.
		for( Step step : steps)
		{
			if( step.getStatus().equals(Status.RUNNING.toString() ) )
			{
				currentWorkflowStep = step;
				// No worker thread is running at this point, so a step still marked as running is written as canceled.
				updateStatus(step, Status.CANCELED);
				break;
			}
			else if( step.getStatus().equals(Status.CANCELED.toString() ) || 
					step.getStatus().equals(Status.PAUSED.toString()) || 
					step.getStatus().equals(Status.ERROR.toString())
					
					)
			{
				currentWorkflowStep = step;
				break;
			}
			else if( ! step.getStatus().equals(Status.COMPLETED.toString()) )
			{
				currentWorkflowStep = step;
				break;
			}
			else
			{
				// Completed steps are remembered so that the last one becomes current when every
				// step is done.
				currentWorkflowStep = step;
			}
		}
	}
	
	/**
	 * Starts the workflow in a new thread.
	 *
	 * @param uuid the uuid
	 * @throws WarningException the warning exception
	 * @throws ErrorException 
	 * @throws IOException 
	 */
	public synchronized void start(String uuid) throws WarningException, IOException, ErrorException
	{
		log.info(String.format("start(%1$s)", uuid));
		if( workerThreadStatus != null && (! workerThreadStatus.isCancelled()) && (! workerThreadStatus.isDone()) )
		{
			throw new WarningException("Cannot start new process. Process is already running."); 				
		}
		// For the same uuid only properties and config are reloaded and currentWorkflowStep is
		// kept. A different uuid goes through init, which rescans the stored steps.
		if( this.uuid != null && this.uuid.equals(uuid) )
		{
			loadProperties();
			loadConfig();
		}
		else
		{
			init(uuid);			
		}
		Callable<Status> task = () -> 
		{
			// clean resets every step to NONE and deletes earlier outputs, so start always reruns
			// from the first step. With no steps the task returns RUNNING.
			Status taskStatus = Status.RUNNING;
			
			// Remove any data files from previous runs of this model.
			clean();
			
			// Retrieve the workflow steps
			Collection<Step> steps = workflowsService.get(uuid);

			// Iterate through the workflow in order from beginning to end.
			// If a step fails, stop processing. If a step pauses, stop processing.
			for( Step step : steps)
			{
				currentWorkflowStep = step;
				// Passing false means a paused step stops the run here, even when it is the first
				// step.
				taskStatus = executeTask(step, false);
				if( taskStatus != Status.COMPLETED )
				{
					break;
				}
			}
			return taskStatus;
		};
		// Each call makes a new single-thread executor, shut down at once so its thread ends with
		// the task. The Future is the only handle kept, and cancel interrupts the worker through it.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		workerThreadStatus = executor.submit(task);
		executor.shutdown();
	}

	/**
	 * Resume the workflow in a new thread.
	 *
	 * @param uuid the uuid
	 * @throws WarningException the warning exception
	 * @throws ErrorException 
	 * @throws IOException 
	 */
	public synchronized void resume(String uuid) throws WarningException, IOException, ErrorException
	{
		log.info(String.format("resume(%1$s)", uuid));
		if( workerThreadStatus != null && (! workerThreadStatus.isCancelled()) && (! workerThreadStatus.isDone()) )
		{
			throw new WarningException("Cannot resume process. Process is already running."); 				
		}
		if( this.uuid != null && this.uuid.equals(uuid) )
		{
			loadProperties();
			loadConfig();
		}
		else
		{
			init(uuid);			
		}
		Callable<Status> task = () -> 
		{
			boolean dontPause = true;  // Used to indicate to executeTask that we don't want to pause the first step if pause is set to true and it is the first step to be run  
			Status taskStatus = Status.NONE;
			
			// Retrieve the workflow steps
			Collection<Step> steps = workflowsService.get(uuid);

			// Iterate through the workflow in order from beginning to end.
			// Execute and steps that have not been completed
			// If a step fails, stop processing. If a step pauses, stop processing.
			for( Step step : steps)
			{
				// This is set before the COMPLETED skip, so a run where every step is already
				// completed returns COMPLETED. Status.valueOf requires the stored status to be an
				// exact constant name.
				taskStatus = Status.valueOf(step.getStatus());
				
				if( step.getStatus().equals(Status.COMPLETED.toString() ) )
				{
					continue; // Did this step before.
				}
				
				// If the step was previously executed but not completed, delete cumulative error logs from the previous execution.
				// The steps will log only those error counts from this step execution.
				if( ! step.getStatus().equals(Status.NONE.toString() ) )
				{
					errorsService.delete(uuid, step.getStepName());
				}
				
				currentWorkflowStep = step;
				// Only the first step run by resume ignores its pause flag. This lets a paused
				// workflow move past the step it stopped at.
				taskStatus = executeTask(step, dontPause);
				
				// See comment on definition of dontPause above
				dontPause = false;
				if( taskStatus != Status.COMPLETED )
				{
					break;
				}
			}
			return taskStatus;
		};
		ExecutorService executor = Executors.newSingleThreadExecutor();
		workerThreadStatus = executor.submit(task);
		executor.shutdown();
	}

	/**
	 * Cancels the worker thread.
	 *
	 * @param uuid the uuid
	 * @throws ErrorException the error exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws WarningException the warning exception
	 */
	public void cancel(String uuid) throws ErrorException, IOException, WarningException
	{
		log.info(String.format("cancel(%1$s)", uuid));
		
		// Returns quietly when the worker already finished or was cancelled.
		if( workerThreadStatus != null && ( workerThreadStatus.isCancelled() || workerThreadStatus.isDone() ))
		{
			log.info("Cannot cancel workflow thread as it has already been canceled or has completed."); 				
			return;
		}
		if( this.uuid != null && this.uuid.equals(uuid) )
		{
			loadConfig();
		}
		else
		{
			init(uuid);			
		}
		// Passing true interrupts the worker thread. An InterruptedException raised inside the
		// step or its sleep is recorded by executeTask as CANCELED. Nothing runs when init has
		// just dropped the future or no job has started since the program did.
		if( workerThreadStatus != null )
		{
			workerThreadStatus.cancel(true);
		}
	}
	
	/**
	 * Returns the current status of the worker thread.
	 *
	 * @param uuid the uuid
	 * @return the status
	 * @throws WarningException the warning exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 * @throws ErrorException the error exception
	 */
	public WorkflowStatus getStatus(String uuid) throws WarningException, IOException, ErrorException
	{
		WorkflowStatus status = null;

		// No need to re-init and check DB errors while thread is running.
		// Just reuse the latest stored status.
		if( workerThreadStatus != null && (! workerThreadStatus.isCancelled()) &&
				(! workerThreadStatus.isDone()) && currentWorkflowStep != null)
		{
			// This branch reads no database state. It reports the step object the worker thread
			// last assigned.
			status = new WorkflowStatus(currentWorkflowStep, Status.RUNNING);
		}
		else
		{
			// Outside a run, a different uuid goes through init, which drops the future, so the
			// branches below fall through to the stored step status.
			if( this.uuid != null && this.uuid.equals(uuid) )
			{
				loadConfig();
			}
			else
			{
				init(uuid);			
			}
			// This is checked before isDone because a cancelled future also reports done, and get
			// on it would throw CancellationException.
			if( workerThreadStatus != null && workerThreadStatus.isCancelled() )
			{
				status = new WorkflowStatus(currentWorkflowStep, Status.CANCELED);
			}
			// The thread is not running. Return the status of the last completed step.
			else if( workerThreadStatus != null && workerThreadStatus.isDone() )
			{
				try {
					// get returns at once since the future is done. The value is whatever status
					// the task returned.
					status = new WorkflowStatus(currentWorkflowStep, workerThreadStatus.get());
				} catch (InterruptedException e) {
					status = new WorkflowStatus(currentWorkflowStep, Status.ERROR);
					log.error(String.format("Interrupted exception - %1$s", e.getMessage()), e);
					errorsService.save(uuid, currentWorkflowStep.getStepName(), Status.CANCELED.toString(), e.getMessage());
				} catch (ExecutionException e) {
					status = new WorkflowStatus(currentWorkflowStep, Status.ERROR);
					log.error(String.format("Execution exception - %1$s", e.getMessage()), e);
					errorsService.save(uuid, currentWorkflowStep.getStepName(), Status.ERROR.toString(), e.getMessage());
				}
			}
			// The thread hasn't been started yet.
			else if( currentWorkflowStep != null)
			{
				// A blank stored status is normalized to NONE and persisted so that Status.valueOf
				// below does not fail on it.
				if( currentWorkflowStep.getStatus() == null || currentWorkflowStep.getStatus().length() == 0 )
				{
					currentWorkflowStep.setStatus(Status.NONE.toString());
					updateStatus(currentWorkflowStep, Status.NONE);
				}
				status = new WorkflowStatus(currentWorkflowStep, Status.valueOf(currentWorkflowStep.getStatus()));
			}
		}
		return status;
	}

	/**
	 * Executes a workflow step.
	 * Checks status of the step.
	 * Sets the status to completed when the step completes successfully.
	 * Writes an error status if the step throws an exception.
	 *
	 * @param step The step to be run.
	 * @param dontPause Indicate whether to run the step, even if a pause is specified.
	 * @return The status of the step.
	 * @throws ErrorException 
	 */
	private Status executeTask(Step step, boolean dontPause) throws ErrorException
	{
		Status taskStatus = Status.RUNNING;

		// Retrieve the status of the step in case it was changed by user since the worker process starting
		step = workflowsService.get(uuid, step.getStepName());
		// The status reports this copy, which carries the times written below.
		currentWorkflowStep = step;

		// Mark the step as running.
		updateStatus(step, Status.RUNNING);
		
		// A paused step is first stored as RUNNING with a start time and is then overwritten by
		// PAUSED. PAUSED sets no end time.
		if( !dontPause && step.isPaused() )
		{
			log.info(String.format("Pausing at step %1$s", step.getStepName()));
			taskStatus = Status.PAUSED;
		}
		else
		{
			// Only ErrorException and InterruptedException are caught here. Any other exception
			// leaves the step stored as RUNNING and surfaces through the future's get.
			try
			{
				execute(step);
				// This is set before the sleep, so an interrupt that arrives during the sleep
				// still ends the step as CANCELED.
				taskStatus = Status.COMPLETED;
				// Short pause before the completed status is written.
				Thread.sleep(2000);
			}
			catch (ErrorException e)
			{
				log.error(String.format("A fatal error occured while executing %1$s step",  step.getStepName()), e); 
				errorsService.save(uuid, step.getStepName(), Status.ERROR.toString(), e.getMessage());
				taskStatus = Status.ERROR;
			}
			// User cancelled the step
			catch (InterruptedException e) {
				log.error(String.format("%1$s step was canceled by user",  step.getStepName())); 
				// The error record uses the literal "CANCELLED", while the step status written
				// below is Status.CANCELED.
				errorsService.save(uuid, step.getStepName(), "CANCELLED", e.getMessage());
				taskStatus = Status.CANCELED;
			}
		}
		
		// Write the step status.
		updateStatus(step, taskStatus);
		
		return taskStatus;
	}
	
	/**
	 * Loads application properties.
	 */
	private void loadProperties()
	{
		// Number of threads properties
		Property prop = null;
		// Each value is reset to its default on every call, so an absent property falls back to
		// the default rather than keeping an earlier value.
		numberOfThreads = DEFAULT_NUMBER_OF_THREADS;
		try
		{
			prop = propertiesService.get("numberOfThreads");
			if( prop != null )
			{
				numberOfThreads = Integer.parseInt(prop.getPropertyValue());
			}
		}
		catch( NumberFormatException e)
		{
			log.error(String.format("Unable to parse numberOfThreads property value of %1$s", prop.getPropertyValue()));
		}
		
		// Maximum error threshold property
		maxErrorThreshold = DEFAULT_MAX_ERROR_THRESHOLD;
		try
		{
			prop = propertiesService.get("maxErrorThreshold");
			if( prop != null )
			{
				maxErrorThreshold = Long.parseLong(prop.getPropertyValue());
			}
		}
		catch( NumberFormatException e)
		{
			log.error(String.format("Unable to parse maxErrorThreshold property value of %1$s", prop.getPropertyValue()));
		}

		// Thread timeout property
		threadTimeoutInMinutes = DEFAULT_THREAD_TIMEOUT_IN_MINUTES;
		try
		{
			prop = propertiesService.get("threadTimeoutInMinutes");
			if( prop != null )
			{
				threadTimeoutInMinutes = Long.parseLong(prop.getPropertyValue());
			}
		}
		catch( NumberFormatException e)
		{
			log.error(String.format("Unable to parse threadTimeoutInMinutes property value of %1$s", prop.getPropertyValue()));
		}
		
	}

	/**
	 * Loads the configuration file.
	 *
	 * @throws ErrorException the error exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void loadConfig() throws ErrorException, IOException
	{
		// This requires the uuid field to be set first. A missing config file is treated as a job
		// that does not exist.
		File configFile = ApplicationProperties.getHonestBrokerConfigFile(uuid);
		if( ! configFile.exists() )
		{
			throw new ErrorException(String.format("A job with uuid %1$s does not exist on the server.", uuid));
		}
		config = HonestBrokerConfigFile.unmarshal(configFile); 
	}
	
	/**
	 * Cleans previous workflow executions.
	 *
	 * @throws ErrorException the error exception
	 */
	private void clean() throws ErrorException
	{
		// Step statuses and times are reset and saved before any file is deleted.
		Collection<Step> steps = workflowsService.get(uuid);
		// Delete all the output files
		for(Step step : steps)
		{
			step.setStatus(Status.NONE.toString());
			step.setStartTime(null);
			step.setEndTime(null);
			workflowsService.save(step);
			if( step.getOutputFile() != null )
			{
				File outputFile = ApplicationProperties.getDataFile(uuid, step.getOutputFile());
				if( outputFile.exists() )
				{
					outputFile.delete();
				}
			}
		}
		// Delete a site networkIds file if it exists.
		for( SiteConfig siteConfig : config.getSites() )
		{
			// A Site is built from the job and the site config only to derive that site's
			// networkIds file name.
			Site site = new Site(config.getJob(), siteConfig);
			File file = ApplicationProperties.getDataFile(uuid, site.getNetworkIdsFilename());
			if( file.exists() )
			{
				file.delete();
			}
		}
		// Delete network Ids and result files if it exists.
		Config configObj = new Config(config);
		if( configObj.isNetworkIdsFileExists() )
		{
			File file = ApplicationProperties.getDataFile(uuid, configObj.getNetworkIdsFilename());
			file.delete();
		}
		if( configObj.isResultFileExists() )
		{
			File file = ApplicationProperties.getDataFile(uuid, configObj.getResultFilename());
			file.delete();
		}

		// Clear the error log
		errorsService.delete(uuid);
	}

	/**
	 * Executes this workflow step
	 * Initializes and runs the step module.
	 *
	 * @param step the step
	 * @throws ErrorException The error exception
	 * @throws InterruptedException The process was cancelled
	 */
	private void execute(Step step) throws ErrorException, InterruptedException {
		File inputFile = ApplicationProperties.getDataFile(uuid, step.getInputFile());
		
		HashMap<String, Object>properties = new HashMap<>();
		// These string keys are the only channel to the step module. A key renamed here must be
		// renamed wherever the step's init reads it.
		properties.put("honestBrokerConfig", config);
		
		// This is the uuid of the honest brokering job
		properties.put("uuid", uuid);
		
		properties.put("errorsService", errorsService);
		properties.put("dataService", dataService);
		properties.put("inputFile", inputFile);
		properties.put("maxErrorThreshold", maxErrorThreshold);
		properties.put("numberOfThreads", numberOfThreads);
		properties.put("threadTimeoutInMinutes", threadTimeoutInMinutes);

		// The map has no outputFile entry when the step has no output file.
		if( step.getOutputFile() != null )
		{
			File outputFile = ApplicationProperties.getDataFile(uuid, step.getOutputFile());
			properties.put("outputFile", outputFile);
		}
		
		// The class name stored on the step must name a WorkflowStep, or the cast throws
		// ClassCastException.
		WorkflowStep workflowStep = (WorkflowStep) ModuleFactory.getModule(step.getClassName());
		workflowStep.init(properties);
		log.info(String.format("Starting execution of step %1$s", step.getStepName()));
		workflowStep.run();
		log.info(String.format("Completed execution of step %1$s", step.getStepName()));
		// run reports failure through getException rather than throwing. Rethrowing it lets
		// executeTask record ERROR.
		ErrorException e = workflowStep.getException();
		if(e != null )
		{
			throw e;
		}
	}

	/**
	 * Updates the step status.
	 *
	 * @param step the step
	 * @param status the status
	 * @return the step
	 * @throws ErrorException the error exception
	 */
	private Step updateStatus(Step step, Status status) throws ErrorException
	{
		// RUNNING stamps the start time and the terminal statuses stamp the end time. PAUSED and
		// NONE leave both times unchanged.
		step.setStatus(status.toString());
		if( status == Status.RUNNING )
		{
			step.setStartTime(new Date());
		}
		else if( status == Status.COMPLETED || status == Status.CANCELED || status == Status.ERROR )
		{
			step.setEndTime(new Date());
		}
		return workflowsService.save(step);
	}

	/**
	 * Concatenates a list of files into the named file.
	 * Creates the file if necessary.
	 * If an input file doesn't exist, then return.
	 * Deletes the temporary files on completion.
	 * The file I/O can handle large files as the file is processed in chunks.
	 *
	 * @param inputFiles The array of input files.
	 * @param outputFile The output filename.
	 * @throws ErrorException the error exception
	 */
	private void concatenateFiles(File[] inputFiles, File outputFile) throws ErrorException
	{
		// outputFile is truncated, then each input is appended and deleted in order. Processing
		// stops at the first missing input, keeping what was already written.
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(outputFile, false);
		  // 1048576 bytes is 1 MiB per read, so memory use stays fixed whatever the file size.
		  byte[] buffer = new byte[1048576];
		  for (File inputFile : inputFiles)
		    {
				if( ! inputFile.exists() )
				{
					return;
				}
				InputStream inputStream = null;
				try
				{
					inputStream = new FileInputStream(inputFile);
					int count;
				    while ((count = inputStream.read(buffer)) != -1)
				    {
				      outputStream.write(buffer, 0, count);
				    }
				} catch (IOException e) {
					throw new ErrorException(String.format("Unable to concatenate %1$s into %2$s", inputFile.getName(), outputFile.getName()), e);
				}
				finally
				{
					try { inputStream.close(); } catch(Exception e) {}
					// Each input is deleted even when copying it failed.
					try { inputFile.delete(); } catch(Exception e) {}
				}
		    }
		} catch (FileNotFoundException e) {
			throw new ErrorException(String.format("Unable to concatenate files into %1$s", outputFile.getName()), e);
		}
		finally
		{
			try {
				if( outputStream != null )
				{
					outputStream.close();
				}
			} catch (IOException e) {}
		}
	}
	
	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}
	
	/**
	 * Gets the worker thread status.
	 *
	 * @return the workerThreadStatus
	 */
	public Future<Status> getWorkerThreadStatus() {
		return workerThreadStatus;
	}

}
