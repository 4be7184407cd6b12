package org.drareza.curl.honestbroker.model;

import java.io.File;

import org.drareza.curl.framework.config.HonestBrokerConfigFile;
import org.drareza.curl.honestbroker.util.ApplicationProperties;
import org.drareza.curl.module.api.exception.ErrorException;

/**
 * Encapsulates the configuration options and result file status for a job.
 */
public class Config {
	private String resultsDissemination;

	private String networkIdsFilename;

	/**
	 * The file names and existence flags have no setters. They are fixed by the
	 * HonestBrokerConfigFile constructor and stay null or false in an empty Config.
	 */
	private boolean networkIdsFileExists;

	private boolean allowResultExport;

	private String resultFilename;

	private boolean resultFileExists;

	/**
	 * Creates an empty configuration.
	 */
	public Config() {
	}

	/**
	 * The configuration class uses the HonestBrokerConfigFile class and can fill in the more useful file-specific options
	 * directly as getters.
	 *
	 * @param config full configuration object for this job
	 */
	public Config(HonestBrokerConfigFile config) {
		// toString is called on the dissemination value, so a null value throws
		// NullPointerException here.
		resultsDissemination = config.getResultsDissemination().toString();
		allowResultExport = config.isAllowResultsExport();

		// The generated name gets a ".csv" suffix; for example a generated "abc" becomes
		// "abc.csv".
		networkIdsFilename = ApplicationProperties.generateNetworkIdFilename(config.getJob()) + ".csv";

		try {
			File networkIdsFile = ApplicationProperties.getDataFile(config.getJob().getUuid(), networkIdsFilename);
			// Only existence is checked, and only once at construction; later file changes are not
			// reflected.
			networkIdsFileExists = networkIdsFile.exists();
		} catch (ErrorException e) {

			// Swallow this exception: the file is treated as missing.

			networkIdsFileExists = false;
		}

		// The result file name is the same for every job. Jobs are kept apart only by the job UUID
		// passed to getDataFile.
		resultFilename = "result.csv";

		try {
			File resultFile = ApplicationProperties.getDataFile(config.getJob().getUuid(), resultFilename);
			resultFileExists = resultFile.exists();
		} catch (ErrorException e) {

			// Swallow this exception: the file is treated as missing.

			resultFileExists = false;
		}
	}

	public String getResultsDissemination() {
		return resultsDissemination;
	}

	public void setResultsDissemination(String resultsDissemination) {
		this.resultsDissemination = resultsDissemination;
	}

	public String getNetworkIdsFilename() {
		return networkIdsFilename;
	}

	public boolean isNetworkIdsFileExists() {
		return networkIdsFileExists;
	}

	public boolean isAllowResultExport() {
		return allowResultExport;
	}

	public void setAllowResultExport(boolean allowResultExport) {
		this.allowResultExport = allowResultExport;
	}

	public String getResultFilename() {
		return resultFilename;
	}

	public boolean isResultFileExists() {
		return resultFileExists;
	}
}
