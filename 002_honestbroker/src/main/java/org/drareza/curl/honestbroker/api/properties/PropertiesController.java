/*
 * Serves the stored name/value properties under /api/properties. GET lists all of them and PATCH
 * on a name sets that property's value, both through PropertiesService.
 */
package org.drareza.curl.honestbroker.api.properties;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.drareza.curl.honestbroker.model.Property;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "http://localhost:4200")
@RestController
@RequestMapping(value = "/api/properties")
public class PropertiesController {

    private final static Logger log = Logger.getLogger(PropertiesController.class);

    @Autowired
    private PropertiesService propertiesService;

    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<Collection<Property>> get() {
        // Ordered by property name, ascending, as the repository query returns them.
        return new ResponseEntity<>(propertiesService.get(), HttpStatus.OK);
    }

    @RequestMapping(value = "/{name}", method = RequestMethod.PATCH)
    public ResponseEntity<Property> patch(@PathVariable("name") String name,
                                          @RequestParam(value = "value", required = true) String value) {
        // Spring refuses a request that lacks the required value parameter before this runs. A
        // name with no stored property is created rather than refused, so PATCH doubles as create.
        return new ResponseEntity<>(propertiesService.save(name, value), HttpStatus.OK);
    }
}
