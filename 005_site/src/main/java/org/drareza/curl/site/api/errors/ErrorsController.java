/*
 * Serves the stored error logs of one job step over HTTP. A GET to /api/errors/{uuid}/{name}
 * passes the job uuid and step name to ErrorsService and returns the matching entries with status
 * 200.
 */
package org.drareza.curl.site.api.errors;

import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.site.model.ErrorLog;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/errors")
@CrossOrigin(origins = "http://localhost:4200")
public class ErrorsController {
    
    private static final Logger log = Logger.getLogger(ErrorsController.class);
    
    @Autowired
    private ErrorsService errorsService;
    
    @RequestMapping(value = "/{uuid}/{name}", method = RequestMethod.GET)
    public ResponseEntity<Collection<ErrorLog>> get(@PathVariable("uuid") String uuid, @PathVariable("name") String name) throws IOException, ErrorException {
        // When no entries match, the response is an empty collection rather than an error.
        return new ResponseEntity<>(errorsService.get(uuid, name), HttpStatus.OK); 
    }
    
}
