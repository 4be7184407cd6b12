package org.drareza.curl.honestbroker.workflow.steps;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;

import org.drareza.curl.framework.config.common.LinkageMethodConfig;
import org.drareza.curl.honestbroker.util.ApplicationProperties;
import org.drareza.curl.honestbroker.workflow.TableExporter;
import org.drareza.curl.module.api.exception.ErrorException;

public class BlockProfilingWorkflowStep extends AbstractWorkflowStep {
	
	/**
	 * Profiles each distinct blocking variable used by the job's linkage methods, then writes the
	 * resulting block profile to block_profile.csv in the job's data folder. Every variable is
	 * profiled before the export starts; the export streams the data service query into a
	 * TableExporter under a fixed header.
	 */
	public void execute() throws ErrorException {
		// A set, so two methods that share a blocking variable profile it once; iteration order is
		// not defined.
		HashSet<String> blockingVariables = new HashSet<String>();
		for (LinkageMethodConfig method: this.config.getLinkageMethods()) {
			blockingVariables.add(method.getBlockingVariable());
		}
		
		for (String blockingVariable: blockingVariables) {
			try {
				this.dataService.executeProfileBlock(this.config.getJob(), blockingVariable);
			} catch (Exception e) {
				// The first failure stops the loop, so later variables are not profiled and no CSV
				// file is written.
				throw new ErrorException(String.format("Error while attempting to profile blocking variable %1$s. %2$s", blockingVariable, e.getMessage()), e);
			}
		}
		
		File file = ApplicationProperties.getDataFile(this.jobUuid, "block_profile.csv");
		String[] columnNames = new String[] { "blocking_variable_name", "block_count", "average", "minimum", "maximum", "standard_deviation" };
		TableExporter exporter = null;
		try {
			exporter = new TableExporter(new FileWriter(file), columnNames);
			exporter.writeHeader();
			dataService.queryBlockProfile(this.config.getJob(), exporter);
		} catch (Exception e) {
			throw new ErrorException(String.format("Error while attempting to extract block profile to %1$s. %2$s.", file.getName(), e.getMessage()), e);
		} finally {
			// Closes the exporter on success and on failure, as long as it was created.
			if (exporter != null) exporter.close();
		}
	}
}
