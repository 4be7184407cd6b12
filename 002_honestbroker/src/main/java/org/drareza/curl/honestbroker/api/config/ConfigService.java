/*
 * Finds a job's honest broker config file through ApplicationProperties, unmarshals it and wraps
 * it in the Config model.
 */
package org.drareza.curl.honestbroker.api.config;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.drareza.curl.framework.config.HonestBrokerConfigFile;
import org.drareza.curl.honestbroker.model.Config;
import org.drareza.curl.honestbroker.util.ApplicationProperties;
import org.drareza.curl.module.api.exception.ErrorException;
import org.springframework.stereotype.Service;

@Service
public class ConfigService {
	private static final Logger log = Logger.getLogger(ConfigService.class);

	public ConfigService() {
	}

	/**
	 * Reads and parses the file from disk on every call, so edits to the file show up on the next
	 * request.
	 */
	public Config getConfig(String uuid) throws IOException, ErrorException {
		File configFile = ApplicationProperties.getHonestBrokerConfigFile(uuid);
		HonestBrokerConfigFile config = HonestBrokerConfigFile.unmarshal(configFile);
		return new Config(config);
	}
}
