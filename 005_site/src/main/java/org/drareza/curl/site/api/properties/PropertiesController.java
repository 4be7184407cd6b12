/*
 * Exposes the stored name/value properties over HTTP. A GET on the base path returns every
 * property from PropertiesService, and a PATCH on /{name} sets that property's value from the
 * required "value" request parameter. Both handlers answer 200 OK with the property data as the
 * response body.
 */
package org.drareza.curl.site.api.properties;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.drareza.curl.site.model.Property;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/properties")
@CrossOrigin(origins = "http://localhost:4200")
public class PropertiesController {
    
    private static final Logger log = Logger.getLogger(PropertiesController.class);

    @Autowired private PropertiesService propertiesService;

    /**
     * GET /api/properties/
     * Get all properties
     * 
     * @return
     */
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<Collection<Property>> get() {
        return new ResponseEntity<>(propertiesService.get(), HttpStatus.OK);
    }
    
    /**
     * PATCH /api/properties/{name}
     * Update a property with a new value
     * 
     * @return
     */
    @RequestMapping(value = "/{name}", method = RequestMethod.PATCH)
    public ResponseEntity<Property> patch(
            @PathVariable("name") String name,
            @RequestParam(value = "value", required = true) String value) {
        
        // Spring rejects a request with no "value" parameter before this runs; an unknown name
        // creates a new property rather than failing.
        return new ResponseEntity<>(propertiesService.save(name, value), HttpStatus.OK);
        
    }
    
}
