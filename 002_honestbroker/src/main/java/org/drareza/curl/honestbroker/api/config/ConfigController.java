/*
 * Serves GET /api/config/{uuid} and returns the job's Config built by ConfigService with status
 * 200. Browser calls are allowed cross-origin only from the localhost:4200 origin.
 */
package org.drareza.curl.honestbroker.api.config;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.drareza.curl.honestbroker.model.Config;
import org.drareza.curl.module.api.exception.ErrorException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/config")
@CrossOrigin(origins="http://localhost:4200")
public class ConfigController {
	private static final Logger log = Logger.getLogger(ConfigController.class);

	@Autowired
	private ConfigService configService;
	
	@RequestMapping(value = "/{uuid}", method = RequestMethod.GET)
	public ResponseEntity<Config> getConfig(@PathVariable("uuid") String uuid) throws IOException, ErrorException {
        return new ResponseEntity<>(configService.getConfig(uuid), HttpStatus.OK);
    }
}
