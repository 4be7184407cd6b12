package org.drareza.curl.site;

import org.apache.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CurlSiteApplication {
    
    private static final Logger log = Logger.getLogger(CurlSiteApplication.class);

    public static void main(String[] args) {
        if (System.getenv("CURL_SITE_BASE_DIRECTORY") == null) {
            log.error("The CURL_SITE_BASE_DIRECTORY environment variable has not been set. Please set it and restart the application.");
            System.exit(-1);
        }
        log.info(String.format("Total Memory: %1$d KB", Runtime.getRuntime().totalMemory() / 1024));
        SpringApplication.run(CurlSiteApplication.class, args);
    }

}
