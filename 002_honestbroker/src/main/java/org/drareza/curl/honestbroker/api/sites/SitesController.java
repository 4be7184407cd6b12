/*
 * Returns the sites of one job under GET /api/sites/{uuid}, building them through SitesService
 * from that job's honest broker config.
 */
package org.drareza.curl.honestbroker.api.sites;

import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.drareza.curl.honestbroker.model.Site;
import org.drareza.curl.module.api.exception.ErrorException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin(origins = "http://localhost:4200")
@RestController
@RequestMapping(value = "/api/sites")
public class SitesController {

    private final static Logger log = Logger.getLogger(SitesController.class);

    @Autowired
    SitesService sitesService;

    @RequestMapping(value = "/{uuid}", method = RequestMethod.GET)
    public ResponseEntity<Collection<Site>> getAll(@PathVariable("uuid") String uuid) throws ErrorException, IOException {
        // The path uuid names a job, not a site. An invalid uuid or an unreadable config reaches
        // the caller as the service's exception.
        return new ResponseEntity<>(sitesService.getAll(uuid), HttpStatus.OK);
    }
}
