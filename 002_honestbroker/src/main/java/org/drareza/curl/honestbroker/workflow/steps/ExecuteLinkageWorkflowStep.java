/*
 * Runs each configured linkage method in order, numbering them from 1. Deterministic methods are
 * handed whole to the data service. Probabilistic ones split the method's blocking-view record ids
 * into contiguous ranges, one per pool thread. Each thread reads its range in chunks of about
 * MAX_CHUNK_SIZE ids and feeds every row to its own WorkflowMethod. Threads store errors instead
 * of throwing, and after the pool finishes or times out the step rethrows one of them.
 */
package org.drareza.curl.honestbroker.workflow.steps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.drareza.curl.framework.config.common.LinkageMethodConfig;
import org.drareza.curl.framework.config.common.VariableConfig;
import org.drareza.curl.honestbroker.workflow.WorkflowMethod;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Linkage execution workflow step.
 */
public class ExecuteLinkageWorkflowStep extends AbstractWorkflowStep {
	private final static Logger log = Logger.getLogger(ExecuteLinkageWorkflowStep.class);
    /**
     * Number of record ids a thread asks the data service for in one query.
     */
    private static final int MAX_CHUNK_SIZE = 10000;

	public void execute() throws ErrorException, InterruptedException {
		LinkageMethodConfig[] methods = this.config.getLinkageMethods();
		// Methods run one after another, and an exception from one stops the loop, so later
		// methods are not run.
		for (int i = 0; i < methods.length; i++) {
			// The index passed is i + 1, so the first configured method is method 1 in every data
			// service call.
			if (methods[i].getType().equals(LinkageMethodConfig.LinkageMethodType.DETERMINISTIC))
				this.performDeterministicLinkage(methods[i], (i + 1));
			else if (methods[i].getType().equals(LinkageMethodConfig.LinkageMethodType.PROBABILISTIC))
				this.performProbabilisticLinkage(methods[i], (i + 1));
			else
				throw new ErrorException(String.format("Unsupported linkage method type, %1$s", methods[i].getType()));
		}
	}
	
	private void performDeterministicLinkage(LinkageMethodConfig method, int methodIndex) throws ErrorException {
		ArrayList<String> linkageVariables = new ArrayList<String>();
		for (VariableConfig variable: method.getPrimaryVariables()) {
			linkageVariables.add(variable.getName());
		}
		try {
			log.info(String.format("Executing deterministic linkage method %1$d", methodIndex));
			this.dataService.executeDeterministicLinkage(this.config.getJob(), methodIndex, method.getBlockingVariable(), linkageVariables.toArray(new String[linkageVariables.size()]));
		} catch (Exception e) {
			throw new ErrorException(String.format("Error while attempting to perform deterministic linkage %1$d for blocking variable %2$s. %3$s", methodIndex, method.getBlockingVariable(), e.getMessage()), e);
		}
	}

	private void performProbabilisticLinkage(LinkageMethodConfig methodConfig, int methodIndex) throws ErrorException, InterruptedException {
		// Both values come from the init map and are unboxed. A missing key throws
		// NullPointerException and a wrongly boxed value throws ClassCastException, and run
		// records either as ERROR.
		int numberOfThreads = (Integer)this.properties.get("numberOfThreads");
		long threadTimeoutInMinutes = (Long)this.properties.get("threadTimeoutInMinutes");

		LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
		// Core and maximum sizes are equal and the queue is unbounded, so each submitted range
		// gets its own worker.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(numberOfThreads, numberOfThreads, 0L, TimeUnit.MILLISECONDS, workQueue);

		// initialize thread data
		int numberOfRecords = this.dataService.queryMethodBlockingViewCount(this.config.getJob(), methodIndex);
		
		// use a single thread when there are no more records than threads
		if (numberOfRecords <= numberOfThreads) {
			numberOfThreads = 1;
		}
		// Integer division; the last thread also takes the remainder. Example: 10 records and 3
		// threads give 3 per thread and ranges 1-3, 4-6, 7-10. With 2 records and 4 threads, one
		// thread covers 1-2.
		int numberOfRecordsPerThread = numberOfRecords / numberOfThreads;
		ProbabilisticLinkageRunnable[] runnables = new ProbabilisticLinkageRunnable[numberOfThreads];
		for (int threadNumber = 0; threadNumber < numberOfThreads; threadNumber++) {
			// Record ids are treated as 1-based and contiguous, and each range includes both ends.
			int firstRecordId = (threadNumber * numberOfRecordsPerThread) + 1;
			int lastRecordId = 0;
			if (threadNumber < (numberOfThreads - 1)) {
				lastRecordId = ((threadNumber + 1) * numberOfRecordsPerThread);
			} else {
				lastRecordId = numberOfRecords;
			}
			runnables[threadNumber] = new ProbabilisticLinkageRunnable(this, methodConfig, (threadNumber + 1), methodIndex, firstRecordId, lastRecordId);
			executor.execute(runnables[threadNumber]);
		}
		// No new tasks are accepted, but the submitted ones keep running until awaitTermination
		// sees them finish.
		executor.shutdown();

		try
	    {
	        // false means the timeout elapsed with threads still running, and the step fails.
	        boolean terminated = executor.awaitTermination(threadTimeoutInMinutes, TimeUnit.MINUTES);
	        if (!terminated) {
	        	throw new ErrorException(String.format("Thread execution exceeded timeout of %1$d minutes", threadTimeoutInMinutes));
	        }
	    } catch (InterruptedException e) {
	    	// Stops the workers when this thread is interrupted; the rethrown exception reaches
	    	// run, which records CANCELED.
	    	executor.shutdownNow();
	        throw e;
	    } finally {
	    	// Runs on every path. After a normal finish there is nothing left to stop; otherwise
	    	// workers are interrupted and given up to two seconds to end.
	    	executor.shutdownNow();
	    	executor.awaitTermination(2, TimeUnit.SECONDS);
	    }

		// rethrow the first error raised by a thread
		for (int i = 0; i < numberOfThreads; i++) {
			// Errors are read only after the pool is done and in thread-number order, so the one
			// rethrown comes from the lowest-numbered failed thread, not necessarily the first in
			// time.
			ErrorException exception = runnables[i].getException();
			if (exception != null) {
				throw exception;
			}
		}
	}

	/**
	 * Processes one thread's id range and stores any failure in exception, because an exception
	 * thrown from a task given to the executor would not reach execute.
	 */
	private class ProbabilisticLinkageRunnable implements Runnable {
		private WorkflowStep step;
		private LinkageMethodConfig methodConfig;
		private int threadNumber;
		private int methodIndex;
		private int threadFirstRecordId;
		private int threadLastRecordId;
		private ErrorException exception = null;

		public ProbabilisticLinkageRunnable(WorkflowStep step, LinkageMethodConfig methodConfig, int threadNumber, int methodIndex, int threadFirstRecordId, int threadLastRecordId) {
			this.step = step;
			this.methodConfig = methodConfig;
			this.threadNumber = threadNumber;
			this.methodIndex = methodIndex;
			this.threadFirstRecordId = threadFirstRecordId;
			this.threadLastRecordId = threadLastRecordId;
		}
		
		public void run() {
			// Each thread builds its own WorkflowMethod, so this state is not shared across
			// threads, and all chunks of this thread reuse it.
			final WorkflowMethod method = new WorkflowMethod();
			try {
				method.init(this.methodConfig, this.methodIndex, this.step, ExecuteLinkageWorkflowStep.this.dataService);
			} catch (ErrorException e) {
				// An init failure ends this thread before any row is read.
				this.exception = new ErrorException(String.format("Error while attempting to initialize probabilistic linkage %1$d. %2$s", this.methodIndex, e.getMessage()), e);
				return;
			}

			// processRow may only throw SQLException, so a module error is wrapped in one to leave
			// the callback. A WarningException is saved to the errors service instead, and row
			// processing goes on.
			RowCallbackHandler callbackHandler = new RowCallbackHandler() {
				public void processRow(ResultSet resultSet) throws SQLException {
					try {
						method.process(resultSet);
					} catch (ErrorException e) {
						throw new SQLException(e.getMessage(), e);
					} catch (WarningException e) {
						ExecuteLinkageWorkflowStep.this.errorsService.save(ExecuteLinkageWorkflowStep.this.jobUuid, "Execute Linkage", "WARNING", String.format("Issue processing linkage variables for method index %1$d. %2$s", methodIndex, e.getMessage()));
					}
				}
			};
			
			try {
				// This is one less than the count of ids in the inclusive range. Example: ids
				// 1-25000 give 24999, which is 2 full chunks plus a remainder, so 3 chunks:
				// 1-10000, 10001-20000, 20001-25000.
				int numberOfRecords = this.threadLastRecordId - this.threadFirstRecordId;
				int numberOfChunks = 0;
				if (numberOfRecords <= ExecuteLinkageWorkflowStep.MAX_CHUNK_SIZE) {
					numberOfChunks = 1;
				} else {
					numberOfChunks = (numberOfRecords / ExecuteLinkageWorkflowStep.MAX_CHUNK_SIZE);
					if ((numberOfRecords % ExecuteLinkageWorkflowStep.MAX_CHUNK_SIZE) > 0) {
						numberOfChunks++;
					}
				}
				
				log.info(String.format("method %1$d thread %2$d records %3$d-%4$d", methodIndex, threadNumber, this.threadFirstRecordId, this.threadLastRecordId));
				for (int chunkNumber = 0; chunkNumber < numberOfChunks; chunkNumber++) {
					int chunkFirstRecordId = this.threadFirstRecordId + (chunkNumber * MAX_CHUNK_SIZE);
					int chunkLastRecordId = chunkFirstRecordId + MAX_CHUNK_SIZE - 1;
					// The last chunk always ends at threadLastRecordId and takes whatever remains.
					if (chunkNumber == (numberOfChunks - 1)) {
						chunkLastRecordId = this.threadLastRecordId;
					}

					// Used heap in KB (total minus free), computed only for the log line.
					long memoryUsage = ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024);
					log.info(String.format("method %1$d thread %2$d chunk %3$d/%4$d records %5$d-%6$d memory %7$d KB", methodIndex, threadNumber, (chunkNumber + 1), numberOfChunks, chunkFirstRecordId, chunkLastRecordId, memoryUsage));
					ExecuteLinkageWorkflowStep.this.dataService.queryMethodBlockingView(ExecuteLinkageWorkflowStep.this.config.getJob(), this.methodIndex, callbackHandler, chunkFirstRecordId, chunkLastRecordId);
				}
			} catch (Exception e) {
				// Any failure stops the remaining chunks, including a module error that left the
				// callback as an SQLException. Rows from earlier chunks have already been
				// processed.
				this.exception = new ErrorException(String.format("Error while attempting to perform probabilistic linkage %1$d. %2$s", this.methodIndex, e.getMessage()), e);
			}
		}
		
		public ErrorException getException() {
			return this.exception;
		}
	}
}
