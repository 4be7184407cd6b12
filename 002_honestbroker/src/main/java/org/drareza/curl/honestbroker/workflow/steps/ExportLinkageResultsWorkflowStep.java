/*
 * Writes a job's linkage output as CSV files in the job's data directory. It writes one network-ID
 * file for each configured site, an aggregate network-ID file when results go to all sites, and a
 * result file when result export is allowed. Each export resolves its file through
 * ApplicationProperties.getDataFile, opens a TableExporter with fixed column names and writes the
 * header. It then lets dataService write the rows into the exporter, which is closed in a finally
 * block. A failure is wrapped in an ErrorException that names the file, so the remaining exports
 * do not run.
 */
package org.drareza.curl.honestbroker.workflow.steps;

import java.io.File;
import java.io.FileWriter;

import org.drareza.curl.framework.config.HonestBrokerConfigFile;
import org.drareza.curl.framework.config.common.SiteConfig;
import org.drareza.curl.honestbroker.model.Site;
import org.drareza.curl.honestbroker.util.ApplicationProperties;
import org.drareza.curl.honestbroker.workflow.TableExporter;
import org.drareza.curl.module.api.exception.ErrorException;

/**
 * The process of exported linkage results
 */
public class ExportLinkageResultsWorkflowStep extends AbstractWorkflowStep {

	@Override
	public void execute() throws ErrorException {

		// export a network identifier file for each site in the job
		for (SiteConfig siteConfig : config.getSites()) {

			// The Site wrapper is built only to derive this site's network-ID filename.
			Site site = new Site(config.getJob(), siteConfig);
			String filename = site.getNetworkIdsFilename();
			File file = ApplicationProperties.getDataFile(jobUuid, filename);
			String[] columnNames = new String[] { "network_id", "local_id" };
			TableExporter exporter = null;
			try {
				// The source ID is looked up before the FileWriter is created, so if the lookup
				// fails no file is created for this site.
				int sourceId = dataService.getSiteSourceId(config.getJob(), siteConfig);
				exporter = new TableExporter(new FileWriter(file), columnNames);
				exporter.writeHeader();
				dataService.queryNetworkId(config.getJob(), sourceId, exporter);
			}
			catch (Exception e) {
				// Throwing here ends the loop, so later sites get no file and the aggregate and
				// result exports are skipped.
				throw new ErrorException(String.format("Error exporting output file %1$s. %2$s", filename, e.getMessage()), e);
			}
			finally {
				// The exporter is still null if the writer or exporter could not be constructed.
				if (exporter != null) {
					exporter.close();
				}
			}
		}

		// if sharing results with all sites, save an aggregate network ID file
		if (config.getResultsDissemination() == HonestBrokerConfigFile.ResultsDissemination.ALL_SITES) {

			String filename = ApplicationProperties.generateNetworkIdFilename(config.getJob()) + ".csv";
			File file = ApplicationProperties.getDataFile(jobUuid, filename);
			// The aggregate file mixes rows from every site, so site_uuid is added to tell apart
			// local IDs from different sites.
			String[] columnNames = new String[] { "network_id", "site_uuid", "local_id" };
			TableExporter exporter = null;
			try {
				exporter = new TableExporter(new FileWriter(file), columnNames);
				exporter.writeHeader();
				// This overload takes no source ID, so it covers all sources of the job rather
				// than one site.
				dataService.queryNetworkId(config.getJob(), exporter);
			}
			catch (Exception e) {
				throw new ErrorException(String.format("Error exporting output file %1$s. %2$s", filename, e.getMessage()), e);
			}
			finally {
				if (exporter != null) {
					exporter.close();
				}
			}
		}

		// export the result if allowed 
		if (config.isAllowResultsExport()) {

			// FileWriter truncates an existing file, so a rerun replaces the previous result.csv.
			String filename = "result.csv";
			File file = ApplicationProperties.getDataFile(jobUuid, filename);
			// The identifier columns are prefixed by side, so a linkage identifier of "id" gives
			// the headers left_id and right_id.
			String[] columnNames = new String[] { "method_index", "left_source_id", "left_" + config.getLinkageIdentifier(), "right_source_id", "right_" + config.getLinkageIdentifier(), "network_id", "blocking_variable_name", "confidence", "match_type" };
			TableExporter exporter = null;
			try {
				exporter = new TableExporter(new FileWriter(file), columnNames);
				exporter.writeHeader();
				dataService.queryResult(config.getJob(), config.getLinkageIdentifier(), exporter);
			}
			catch (Exception e) {
				throw new ErrorException(String.format("Error exporting output file %1$s. %2$s", filename, e.getMessage()), e);
			}
			finally {
				if (exporter != null) {
					exporter.close();
				}
			}
		}
	}
}
