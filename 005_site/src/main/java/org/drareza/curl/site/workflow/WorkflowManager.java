package org.drareza.curl.site.workflow;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.site.api.errors.ErrorsService;
import org.drareza.curl.site.api.properties.PropertiesService;
import org.drareza.curl.site.api.workflows.WorkflowsService;
import org.drareza.curl.site.config.site.SiteConfigFile;
import org.drareza.curl.site.model.Property;
import org.drareza.curl.site.model.Status;
import org.drareza.curl.site.model.Step;
import org.drareza.curl.site.util.ApplicationProperties;
import org.drareza.curl.site.util.ModuleFactory;
import org.drareza.curl.site.workflow.steps.WorkflowStep;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WorkflowManager {
	private static final Logger log = Logger.getLogger(WorkflowManager.class);

	@Autowired
	private PropertiesService propertiesService;
	
	@Autowired
	private WorkflowsService workflowsService;

	@Autowired
	private ErrorsService errorsService;
	
	private String uuid = null;
	
	private volatile Future<Status> workerThreadStatus;

	// Thread Execution Management
	public static final int DEFAULT_NUMBER_OF_THREADS = 1;
	private int numberOfThreads;
	public static final long DEFAULT_MAX_WARNINGS_DISPLAYED_PER_THREAD = 10;
	private long maxWarningsDisplayedPerThread;
	public static final long DEFAULT_THREAD_TIMEOUT_IN_MINUTES = 60;
	private long threadTimeoutInMinutes;

	// Workflow Step Properties
	public static final char DEFAULT_SOURCE_FIELD_DELIMITER = '|';
	private char sourceFieldDelimiter;
	public static final boolean DEFAULT_SOURCE_IGNORE_QUOTATIONS = true;
	private boolean sourceIgnoreQuotations;
	public static final char DEFAULT_SOURCE_QUOTE_CHARACTER = '\u0000';
	private char sourceQuoteCharacter;
	public static final char DEFAULT_SOURCE_ESCAPE_CHARACTER = '\u0000';
	private char sourceEscapeCharacter;
	public static final int DEFAULT_SOURCE_MULTILINE_LIMIT = 1;
	private int sourceMultilineLimit;

	private SiteConfigFile siteConfigFile;

	private volatile Step currentWorkflowStep;
	
	private void init(String uuid)
			throws IOException, ErrorException, WarningException {
		log.info(String.format("init(%1$s)", uuid));
		
		if ((this.workerThreadStatus != null && !this.workerThreadStatus.isCancelled() && !this.workerThreadStatus.isDone())) {
			throw new WarningException(String.format(
					"Cannot initialize new job. Job with uuid %1$s is currently executing.",
					this.uuid));
		}
		
		// Reset workerThread in case another process was initialized earlier.
		this.workerThreadStatus = null;
		this.uuid = uuid;
		
		loadProperties();
		
		loadConfig();
		
		// Determine current workflow step status
		Collection<Step> steps = this.workflowsService.getOrDefault(uuid);
		this.currentWorkflowStep = null;
		
		for (Step step : steps) {
			// Set current step to be the first step that is NOT completed.
			if (step.getStatus().equals(Status.RUNNING.toString())) {
				this.currentWorkflowStep = step;
				updateStatus(step, Status.CANCELED);
				break;
			
			} else if (step.getStatus().equals(Status.CANCELED.toString()) ||
					step.getStatus().equals(Status.PAUSED.toString()) ||
					step.getStatus().equals(Status.ERROR.toString())) {
				this.currentWorkflowStep = step;
				break;
			
			} else if (!step.getStatus().equals(Status.COMPLETED.toString())) {
				this.currentWorkflowStep = step;
				break;
			}
			this.currentWorkflowStep = step;
		}
	}
	
	public synchronized void start(final String uuid) throws WarningException, IOException, ErrorException {
		log.info(String.format("start(%1$s)", uuid));
		
		if (this.workerThreadStatus != null && !this.workerThreadStatus.isCancelled() && !this.workerThreadStatus.isDone()) {
			throw new WarningException("Cannot start new process. Process is already running.");
		}
		
		if (this.uuid != null && this.uuid.equals(uuid)) {
			loadProperties();
			loadConfig();
		} else {
			init(uuid);
		}
		
		Callable<Status> task = () -> {
			Status taskStatus = Status.RUNNING;
			clean();
			
			Collection<Step> steps = workflowsService.get(uuid);
			for (Step step : steps) {
				currentWorkflowStep = step;
				taskStatus = executeTask(step, false);
				if (taskStatus != Status.COMPLETED) {
					break;
				}
			}
			return taskStatus;
		};
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		this.workerThreadStatus = executor.submit(task);
		executor.shutdown();
	}
	
	public synchronized void resume(final String uuid) throws WarningException, IOException, ErrorException {
		log.info(String.format("resume(%1$s)", uuid));

		if (this.workerThreadStatus != null && !this.workerThreadStatus.isCancelled() && !this.workerThreadStatus.isDone()) {
			throw new WarningException("Cannot resume process. Process is already running.");
		}
		
		if (this.uuid != null && this.uuid.equals(uuid)) {
			loadProperties();
			loadConfig();
		} else {
			init(uuid);
		}

		Callable<Status> task = () -> {
			// Must execute first step even if step is paused.
			boolean dontPause = true;
			Status taskStatus = Status.NONE;
			
			Collection<Step> steps = workflowsService.get(uuid);
			for (Step step : steps) {
				taskStatus = Status.valueOf(step.getStatus());
				// Step has been completed so skip to next step.
				if (step.getStatus().equals(Status.COMPLETED.toString())) {
					continue;
				
				} else if (!step.getStatus().equals(Status.NONE.toString())) {
					this.errorsService.delete(uuid, step.getStepName());
				}
				currentWorkflowStep = step;
				taskStatus = executeTask(step, dontPause);
				dontPause = false;
				if (taskStatus != Status.COMPLETED) {
					break;
				}
			}
			return taskStatus;
		};
		
		ExecutorService executor = Executors.newSingleThreadExecutor();
		this.workerThreadStatus = executor.submit(task);	
		executor.shutdown();
	}
	
	public void cancel(String uuid)
			throws ErrorException, IOException, WarningException {
		log.info(String.format("cancel(%1$s)", uuid));
		
		if (this.workerThreadStatus != null && (this.workerThreadStatus.isCancelled() || this.workerThreadStatus.isDone())) {
			log.info("Cannot cancel workflow thread as it has already been canceled or has completed.");
			return;
		}
		
		if (this.uuid != null && this.uuid.equals(uuid)) {
			loadConfig();
		} else {
			init(uuid);
		}
		
		// Nothing to cancel if no process has been started.
		if (this.workerThreadStatus != null) {
			this.workerThreadStatus.cancel(true);
		}
	}
	
	public WorkflowStatus getStatus(String uuid) throws WarningException, IOException, ErrorException {
		WorkflowStatus status = null;
		
		if (this.workerThreadStatus != null && !this.workerThreadStatus.isCancelled() && !this.workerThreadStatus.isDone() && this.currentWorkflowStep != null) {
			// Current step should be RUNNING.
			status = new WorkflowStatus(this.currentWorkflowStep, Status.RUNNING);
			
		} else {
			// Process has either been initialized to the current step but has not yet started.
			// or process is finished or in error state.
			if (this.uuid != null && this.uuid.equals(uuid)) {
				loadConfig();
			} else {
				init(uuid);
			}
			
			if (this.workerThreadStatus != null && this.workerThreadStatus.isCancelled()) {
				status = new WorkflowStatus(this.currentWorkflowStep, Status.CANCELED);
				
			} else if (this.workerThreadStatus != null && this.workerThreadStatus.isDone()) {
				try {
					status = new WorkflowStatus(this.currentWorkflowStep, this.workerThreadStatus.get());
				} catch (InterruptedException e) {
					status = new WorkflowStatus(this.currentWorkflowStep, Status.ERROR);
					log.error(String.format("Interrupted exception - %1$s", e.getMessage()), e);
					this.errorsService.save(uuid, this.currentWorkflowStep.getStepName(), "CANCELED", e.getMessage());
				} catch (ExecutionException e) {
					status = new WorkflowStatus(currentWorkflowStep, Status.ERROR);
					log.error(String.format("Execution exception - %1$s", e.getMessage()), e);
					this.errorsService.save(uuid, this.currentWorkflowStep.getStepName(), "ERROR", e.getMessage());
				}
				
			} else if (this.currentWorkflowStep != null) {
				if (this.currentWorkflowStep.getStatus() == null || this.currentWorkflowStep.getStatus().length() == 0) {
					this.currentWorkflowStep.setStatus(Status.NONE.toString());
					updateStatus(this.currentWorkflowStep, Status.NONE);
				}
				status = new WorkflowStatus(this.currentWorkflowStep, Status.valueOf(this.currentWorkflowStep.getStatus()));
			}
		}
		return status;
	}
	
	private Status executeTask(Step step, boolean dontPause) throws ErrorException {
		Status taskStatus = Status.RUNNING;
		step = this.workflowsService.get(this.uuid, step.getStepName());
		// The status reports this copy, which carries the times written below.
		this.currentWorkflowStep = step;
		updateStatus(step, taskStatus);
		
		if (!dontPause && step.isPaused()) {
			// Pause has been manually configured.
			log.info(String.format("Pausing at step %1$s", step.getStepName()));
			taskStatus = Status.PAUSED;
		} else {
			// Execute task
			try {
				execute(step);
				taskStatus = Status.COMPLETED;

				Thread.sleep(2000);
			} catch (ErrorException e) {
				log.error(String.format("A fatal error occured while executing %1$s step", step.getStepName()), e);
				this.errorsService.save(uuid, step.getStepName(), "ERROR", e.getMessage());
				taskStatus = Status.ERROR;
			} catch (InterruptedException e) {
				log.error(String.format("%1$s step was canceled by user", step.getStepName()));
				this.errorsService.save(uuid, step.getStepName(), "CANCELLED", e.getMessage());
				taskStatus = Status.CANCELED;						
			}
		}
		updateStatus(step, taskStatus);
		return taskStatus;
	}

	private void loadProperties() {
		Property prop = null;
		
		this.numberOfThreads = DEFAULT_NUMBER_OF_THREADS;
		try {
			prop = this.propertiesService.get("numberOfThreads");
			if (prop != null) {
				this.numberOfThreads = Integer.parseInt(prop.getPropertyValue());
			}
		} catch (NumberFormatException e) {
			log.error(String.format("Unable to parse numberOfThreads property value of %1$s", prop.getPropertyValue()));
		}
		
		this.maxWarningsDisplayedPerThread = DEFAULT_MAX_WARNINGS_DISPLAYED_PER_THREAD;
		try {
			prop = this.propertiesService.get("maxWarningsDisplayedPerThread");
			if (prop != null) {
				this.maxWarningsDisplayedPerThread = Long.parseLong(prop.getPropertyValue());
			}
		} catch (NumberFormatException e) {
			log.error(String.format("Unable to parse maxWarningsDisplayedPerThread property value of %1$s", prop.getPropertyValue()));
		}
		
		this.threadTimeoutInMinutes = DEFAULT_THREAD_TIMEOUT_IN_MINUTES;
		try {
			prop = this.propertiesService.get("threadTimeoutInMinutes");
			if (prop != null) {
				this.threadTimeoutInMinutes = Long.parseLong(prop.getPropertyValue());
			}
		} catch (NumberFormatException e) {
			log.error(String.format("Unable to parse threadTimeoutInMinutes property value of %1$s", prop.getPropertyValue()));
		}
		
		this.sourceFieldDelimiter = DEFAULT_SOURCE_FIELD_DELIMITER;
		try {
			prop = this.propertiesService.get("sourceFieldDelimiter");
			if (prop != null && prop.getPropertyValue().length() > 0) {
				this.sourceFieldDelimiter = StringEscapeUtils.unescapeJava(prop.getPropertyValue()).charAt(0);
			}
		} catch (NumberFormatException e) {
			log.error(String.format("Unable to parse sourceFieldDelimiter property value of %1$s", prop.getPropertyValue()));
		}
		
		this.sourceQuoteCharacter = DEFAULT_SOURCE_QUOTE_CHARACTER;
		try {
			prop = this.propertiesService.get("sourceQuoteCharacter");
			if (prop != null && prop.getPropertyValue().length() > 0) {
				this.sourceQuoteCharacter = StringEscapeUtils.unescapeJava(prop.getPropertyValue()).charAt(0);
			}
		} catch (NumberFormatException e) {
			log.error(String.format("Unable to parse sourceQuoteCharacter property value of %1$s", prop.getPropertyValue()));
		}
		
		this.sourceEscapeCharacter = DEFAULT_SOURCE_ESCAPE_CHARACTER;
		try {
			prop = this.propertiesService.get("sourceEscapeCharacter");
			if (prop != null && prop.getPropertyValue().length() > 0) {
				this.sourceEscapeCharacter = StringEscapeUtils.unescapeJava(prop.getPropertyValue()).charAt(0);
			}
		} catch (NumberFormatException e) {
			log.error(String.format("Unable to parse sourceEscapeCharacter property value of %1$s", prop.getPropertyValue()));
		}
		
		this.sourceIgnoreQuotations = DEFAULT_SOURCE_IGNORE_QUOTATIONS;
		prop = this.propertiesService.get("sourceIgnoreQuotations");
		if (prop != null) {
			this.sourceIgnoreQuotations = Boolean.parseBoolean(prop.getPropertyValue());
		}
		
		this.sourceMultilineLimit = DEFAULT_SOURCE_MULTILINE_LIMIT;
		try {
			prop = this.propertiesService.get("sourceMultilineLimit");
			if (prop != null) {
				this.sourceMultilineLimit = Integer.parseInt(prop.getPropertyValue());
			}
		} catch (NumberFormatException e) {
			log.error(String.format("Unable to parse sourceMultilineLimit property value of %1$s", prop.getPropertyValue()));
		}
	}
	
	private void loadConfig() throws ErrorException, IOException {
		File siteConfigFile = ApplicationProperties.getSiteConfigFile(this.uuid);
		
		if (!siteConfigFile.exists()) {
			throw new ErrorException(String.format("A job with uuid %1$s does not exist on the server.", this.uuid));
		}
		
		ObjectMapper mapper = new ObjectMapper();
		this.siteConfigFile = mapper.readValue(siteConfigFile, SiteConfigFile.class);
	}
	
	private void clean() throws ErrorException {
		Collection<Step> steps = this.workflowsService.get(this.uuid);
		for (Step step : steps) {
			step.setStatus(Status.NONE.toString());
			step.setStartTime(null);
			step.setEndTime(null);
			this.workflowsService.save(step);
			
			if (step.getOutputFile() != null) {
				File outputFile = ApplicationProperties.getDataFile(this.uuid, step.getOutputFile());
				if (outputFile.exists()) {
					outputFile.delete();
				}
			}
		}
		this.errorsService.delete(this.uuid);
	}
	
	private void execute(Step step) throws ErrorException, InterruptedException {
		// Execute each Workflow Step on separate thread(s)
		// Create workflow steps to be executed on separate threads.
		LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
		ThreadPoolExecutor executor = new ThreadPoolExecutor(this.numberOfThreads, this.numberOfThreads, 0L, TimeUnit.MILLISECONDS, workQueue);
		
		File inputFile = ApplicationProperties.getDataFile(this.uuid, step.getInputFile());
		
		int numberOfChunks = 1;
		int numberOfLines = 0;
		int chunkSize = 0;
		
		if (step.isMultithreaded()) {
			numberOfChunks = this.numberOfThreads;
			BufferedReader reader = null;
			
			// Pre-read input file to get total number of lines and divide by the number of threads.
			try {
				reader = new BufferedReader(new FileReader(inputFile));
				while ((reader.readLine()) != null) {
					numberOfLines++;
				}
				
			} catch (Exception e) {
				throw new ErrorException(String.format("Error reading input file, %1$s", inputFile.getName()), e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						// Do nothing. Cannot do anything about this.
					}
				}
			}
			
			// Validate that this file contains at least one row besides the header row.
			if ((numberOfLines - 1) <= 0) {
				throw new ErrorException(String.format("Input file, %1$s, does not contain any records.", inputFile.getName()));
			}
			
			chunkSize = numberOfLines / numberOfChunks;
			
			// If chunkSize is less than 1 or numberOfLines (less the header)
			// is less than or equal to numberOfThreads then run as single thread.
			if (chunkSize < 1 || (numberOfLines - 1) <= this.numberOfThreads) {
				numberOfChunks = 1;
				chunkSize = numberOfLines;
			}
		}
		
		File[] outputFiles = new File[numberOfChunks];
		WorkflowStep[] workflowSteps = new WorkflowStep[numberOfChunks];
		for (int chunkNumber = 0; chunkNumber < numberOfChunks; chunkNumber++) {
			// Create workflow step properties
			int startingLineNumber = chunkNumber * chunkSize;
			int count = 0;
			if (chunkNumber < (numberOfChunks - 1)) {
				count = chunkSize;
			}

			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("siteConfig", this.siteConfigFile);
			properties.put("uuid", this.uuid);
			properties.put("errorsService", this.errorsService);
			properties.put("startingLineNumber", startingLineNumber);
			properties.put("count", count);
			properties.put("inputFile", inputFile);
			properties.put("maxWarningsDisplayedPerThread", this.maxWarningsDisplayedPerThread);
			properties.put("sourceFieldDelimiter", this.sourceFieldDelimiter);
			properties.put("sourceQuoteCharacter", this.sourceQuoteCharacter);
			properties.put("sourceEscapeCharacter", this.sourceEscapeCharacter);
			properties.put("sourceIgnoreQuotations", this.sourceIgnoreQuotations);
			properties.put("sourceMultilineLimit", this.sourceMultilineLimit);
			properties.put("threadNumber", chunkNumber + 1);
			
			if (step.getOutputFile() != null) {
				File outputFile;
				if (numberOfChunks > 1) {
					outputFile = ApplicationProperties.getDataFile(this.uuid, step.getOutputFile(), chunkNumber);
				} else {
					outputFile = ApplicationProperties.getDataFile(this.uuid, step.getOutputFile());
				}
				properties.put("outputFile", outputFile);
				outputFiles[chunkNumber] = outputFile;
			}
			
			workflowSteps[chunkNumber] = (WorkflowStep) ModuleFactory.getModule(step.getClassName());
			workflowSteps[chunkNumber].init(properties);
			executor.execute(workflowSteps[chunkNumber]);
		}

		// Shutdown executor and any threads.
		executor.shutdown();
		// Wait for all running threads to complete
		try {
			boolean terminated = executor.awaitTermination(this.threadTimeoutInMinutes, TimeUnit.MINUTES);
			if (!terminated) {
				for (int i = 0; i < workflowSteps.length; i++) {
					log.info(String.format("TIMEOUT thread %1$d line %2$d", i + 1, workflowSteps[i].getLastLineNumberProcessed()));
				}
				throw new ErrorException(String.format("Thread execution exceeded timeout of %1$d minutes", this.threadTimeoutInMinutes));
			}
		} catch (InterruptedException e) {
			throw e;
		} finally {
			executor.shutdownNow();
			executor.awaitTermination(2, TimeUnit.SECONDS);
		}
				
		// Check for exceptions
		for (int i = 0; i < numberOfChunks; i++) {
			ErrorException exception = workflowSteps[i].getException();
			if (exception != null) {
				throw exception;
			}
		}
						
		// If any WorkflowSteps were generating their own output files per thread,
		// concatenate output files into original specified output file.
		if (outputFiles.length > 1 && step.getOutputFile() != null) {
			concatenateFiles(outputFiles, ApplicationProperties.getDataFile(this.uuid, step.getOutputFile()));
		}
	}

	private Step updateStatus(Step step, Status status) throws ErrorException {
		step.setStatus(status.toString());
		if (status == Status.RUNNING) {
			step.setStartTime(new Date());
		} else if (status == Status.COMPLETED || status == Status.CANCELED || status == Status.ERROR) {
			step.setEndTime(new Date());
		}
		return this.workflowsService.save(step);
	}
	
	private void concatenateFiles(File[] inputFiles, File outputFile) throws ErrorException {
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(outputFile, false);
			byte[] buffer = new byte[1024 * 1024];
			
			// Iterate through each inputFile and perform a copy from input
			// stream into output stream.
			for (File inputFile : inputFiles) {
				if (!inputFile.exists()) {
					// TODO: Alert user that input file is missing.
					break;
				}
				
				InputStream inputStream = null;
				try {
					inputStream = new FileInputStream(inputFile);
					
					int count;
					while((count = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, count);
					}
				} catch (IOException e) {
					throw new ErrorException(String.format("Unable to concatenate %1$s into %2$s", inputFile.getName(), outputFile.getName()), e);
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
							log.info(String.format("Closed inputStream %1$s", outputFile.getAbsolutePath()));
						} catch (IOException e) {
							log.error(String.format("Exception while closing inputStream %1$s", outputFile.getAbsolutePath()), e);
						}
						
						try {
							inputFile.delete();
						} catch (Exception e) {
							log.error(String.format("Exception while closing inputStream %1$s", outputFile.getAbsolutePath()), e);
						}
					}
				}
			}

		} catch (FileNotFoundException e) {
			throw new ErrorException(String.format("Unable to concatenate files into %1$s", outputFile.getName()));
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
					log.info(String.format("Closed outputStream %1$s", outputFile.getAbsolutePath()));
				} catch (IOException e) {
					log.info(String.format("Exception while closing outputStream %1$s", outputFile.getAbsolutePath()));
				}
			}
		}
	}
	
	public String getUuid() {
		return this.uuid;
	}

	public Future<Status> getWorkerThreadStatus() {
		return this.workerThreadStatus;
	}
}
