/*
 * Checks that CURL_SITE_BASE_DIRECTORY is set, adds every .jar in the library directory to the
 * application class loader, and then starts Spring Boot, so classes in module jars uploaded
 * earlier are visible once the context starts.
 */
package org.drareza.curl.site;

import java.io.File;

import jodd.util.ClassLoaderUtil;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.site.util.ApplicationProperties;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CurlSiteApplication {
    
    private static final Logger log = Logger.getLogger(CurlSiteApplication.class);

    public static void main(String[] args) throws ErrorException {
        // Without the variable the process exits with status -1, and Spring is never started.
        if (System.getenv("CURL_SITE_BASE_DIRECTORY") == null) {
            log.error("The CURL_SITE_BASE_DIRECTORY environment variable has not been set. Please set it and restart the application.");
            System.exit(-1);
        }
        log.info(String.format("Total Memory: %1$d KB", Runtime.getRuntime().totalMemory() / 1024));
        // module jars uploaded through /api/files/lib before this start
        File[] libFiles = ApplicationProperties.getLibDirectory().listFiles((dir, name) -> name.endsWith(".jar"));
        // File.listFiles returns null when the directory is missing or unreadable, so an empty
        // array takes its place and no jars are loaded.
        for (File libFile : libFiles == null ? new File[0] : libFiles) {
            ClassLoaderUtil.addFileToClassPath(libFile, CurlSiteApplication.class.getClassLoader());
            log.info(String.format("Loaded classes from library file, %1$s", libFile.getName()));
        }
        SpringApplication.run(CurlSiteApplication.class, args);
    }

}
