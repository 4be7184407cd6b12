/*
 * Starts the Spring application after adding every .jar in the library directory to this class's
 * class loader, so classes from module jars are available as soon as the application runs. It logs
 * a warning when the base-directory environment variable is unset and logs the JVM's total memory
 * before loading anything.
 */
package org.drareza.curl.honestbroker;

import java.io.File;

import jodd.util.ClassLoaderUtil;

import org.apache.log4j.Logger;
import org.drareza.curl.honestbroker.util.ApplicationProperties;
import org.drareza.curl.module.api.exception.ErrorException;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CurlHonestBrokerApplication {
	private static final Logger log = Logger.getLogger(CurlHonestBrokerApplication.class);

	public static void main(String[] args) throws ErrorException {
		if (System.getenv("CURL_HONESTBROKER_BASE_DIRECTORY") == null)
			log.warn("The CURL_HONESTBROKER_BASE_DIRECTORY environment variable has not been set. Using '.' as default.");
		log.info(String.format("Total Memory: %1$d", Runtime.getRuntime().totalMemory()));
		// module jars uploaded through /api/files/lib before this start
		File[] libFiles = ApplicationProperties.getLibDirectory().listFiles((dir, name) -> name.endsWith(".jar"));
		// listFiles returns null when the directory is missing or unreadable, so the empty array
		// lets startup go on with no jars loaded instead of throwing.
		for (File libFile : libFiles == null ? new File[0] : libFiles) {
			ClassLoaderUtil.addFileToClassPath(libFile, CurlHonestBrokerApplication.class.getClassLoader());
			log.info(String.format("Loaded classes from library file, %1$s", libFile.getName()));
		}
		// Runs only after the loop, so every jar found is already on the class path when Spring
		// starts.
		SpringApplication.run(CurlHonestBrokerApplication.class, args);
	}
}
