/*
 * Profiles a job's linkage results in two phases. dataService first computes the profile, then the
 * profile rows are written through a TableExporter into result_profile.csv in the job's data
 * directory. A profiling failure throws before the file is opened, so no profile file is written
 * after a failed profiling run.
 */
package org.drareza.curl.honestbroker.workflow.steps;

import java.io.File;
import java.io.FileWriter;

import org.drareza.curl.honestbroker.util.ApplicationProperties;
import org.drareza.curl.honestbroker.workflow.TableExporter;
import org.drareza.curl.module.api.exception.ErrorException;

/**
 * The process of profiling the results grouped by match types and conficence level.
 */
public class ResultsProfilingWorkflowStep extends AbstractWorkflowStep {

	@Override
	public void execute() throws ErrorException {

		try {
			dataService.executeProfileResult(config.getJob());
		}
		catch (Exception e) {
			throw new ErrorException(String.format("Error while attempting to profile results. %1$s", e.getMessage()), e);
		}
		
		File file = ApplicationProperties.getDataFile(jobUuid, "result_profile.csv");
		// The header comes from this array, so its order has to match the column order of the rows
		// that queryResultProfile writes; ge_90_lt_95 names values from 90 up to but not including
		// 95.
		String[] columnNames = new String[] { "method_index", "total", "matching", "probable_matching", "eq_100", "ge_95_lt_100", "ge_90_lt_95", "ge_85_lt_90", "ge_80_lt_85",
				"lt_80" };
		TableExporter exporter = null;
		try {
			exporter = new TableExporter(new FileWriter(file), columnNames);
			exporter.writeHeader();
			dataService.queryResultProfile(config.getJob(), exporter);
		}
		catch (Exception e) {
			throw new ErrorException(String.format("Error while attempting to extract result profile to %1$s. %2$s.", file.getName(), e.getMessage()), e);
		}
		finally {
			if (exporter != null) {
				exporter.close();
			}
		}
	}
}
