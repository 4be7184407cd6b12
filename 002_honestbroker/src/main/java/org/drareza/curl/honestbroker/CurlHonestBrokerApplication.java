package org.drareza.curl.honestbroker;

import org.apache.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CurlHonestBrokerApplication {
	private static final Logger log = Logger.getLogger(CurlHonestBrokerApplication.class);

	public static void main(String[] args) {
		if (System.getenv("CURL_HONESTBROKER_BASE_DIRECTORY") == null)
			log.warn("The CURL_HONESTBROKER_BASE_DIRECTORY environment variable has not been set. Using '.' as default.");
		log.info(String.format("Total Memory: %1$d", Runtime.getRuntime().totalMemory()));
		SpringApplication.run(CurlHonestBrokerApplication.class, args);
	}
}
