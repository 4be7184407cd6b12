/*
 * Maps the /api/files REST endpoints onto FilesService. For each job uuid it lists, uploads and
 * deletes the key file and the source data file, returns the first lines of a step's output for
 * review, and streams the final output file. It also streams the site log and accepts module jar
 * uploads. Upload handlers hand the raw HttpServletRequest to the service, so the multipart body
 * is read as a stream there rather than bound by Spring. Failures surface as ErrorException or
 * IOException thrown by the service.
 */
package org.drareza.curl.site.api.files;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.site.config.site.SiteConfigFile;
import org.drareza.curl.site.model.FileStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/files")
@CrossOrigin(origins = "http://localhost:4200")
public class FilesController {
    
    private static final Logger log = Logger.getLogger(FilesController.class);
    
    @Autowired
    private FilesService filesService;
    
    /**
     * Answers a one-element list that describes the job's key file.
     */
    @RequestMapping(value = "/keys/{uuid}", method = RequestMethod.GET)
    public ResponseEntity<Collection<FileStatus>> getKeys(@PathVariable("uuid") String uuid) throws ErrorException, IOException {
	return new ResponseEntity<>(filesService.getKeys(uuid), HttpStatus.OK);
    }
    
    /**
     * The body must be multipart; its first file part is parsed as a key config and replaces the
     * stored key file.
     */
    @RequestMapping(value = "/keys/{uuid}", method = RequestMethod.POST)
    public ResponseEntity<FileStatus> postKeys(@PathVariable("uuid") String uuid, HttpServletRequest request) throws ErrorException {
	return new ResponseEntity<>(filesService.postKeys(uuid, request), HttpStatus.OK);
    }
    
    /**
     * The :.+ pattern keeps dots in the name, so a name like keys.json is not cut at its extension
     * by Spring MVC suffix matching; success returns 204 No Content with no body.
     */
    @RequestMapping(value = "/keys/{uuid}/{name:.+}", method = RequestMethod.DELETE)
    public ResponseEntity<?> deleteKey(@PathVariable("uuid") String uuid, @PathVariable("name") String name) throws ErrorException {
        filesService.deleteKey(uuid, name);
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    @RequestMapping(value = "/sources/{uuid}", method = RequestMethod.GET)
    public ResponseEntity<Collection<FileStatus>> getSources(@PathVariable("uuid") String uuid) throws ErrorException, IOException {
	return new ResponseEntity<>(filesService.getSources(uuid), HttpStatus.OK);
    }
    
    /**
     * Stores the first uploaded file as the job's source data and points the Normalize and
     * Validate steps at it.
     */
    @RequestMapping(value = "/sources/{uuid}", method = RequestMethod.POST)
    public ResponseEntity<FileStatus> postSource(@PathVariable("uuid") String uuid, HttpServletRequest request) throws ErrorException {
	return new ResponseEntity<>(filesService.postSource(uuid, request), HttpStatus.OK);
    }
    
    @RequestMapping(value = "/sources/{uuid}/{name:.+}", method = RequestMethod.DELETE)
    public ResponseEntity<?> deleteSource(@PathVariable("uuid") String uuid, @PathVariable("name") String name) throws ErrorException {
        filesService.deleteSource(uuid, name);
        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

    /**
     * Returns the opening lines of the named step's output file, capped by FilesService.
     */
    @RequestMapping(value = "/review/{uuid}/{name}", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<Collection<String>> getStepReview(@PathVariable("uuid") String uuid, @PathVariable("name") String name, HttpServletResponse response) throws ErrorException {
        return new ResponseEntity<>(filesService.getStepReview(uuid, name), HttpStatus.OK);
    }
    
    @RequestMapping(value = "/output/{uuid}", method = RequestMethod.GET)
    @ResponseBody
    public FileSystemResource getOutput(@PathVariable("uuid") String uuid, HttpServletResponse response) throws ErrorException, IOException {
        File file = filesService.getOutputFile(uuid);
        SiteConfigFile config = filesService.getConfig(uuid);
	response.setContentType("text/plain");
        // The download name joins the site uuid and the job version from the job's config; for
        // example, site uuid abc and version 3 give abc.3.data.txt. The attachment disposition
        // makes the browser save the file instead of showing it.
        response.setHeader("Content-Disposition", String.format("attachment; filename=%1$s.%2$d.data.txt", config.getSite().getUuid(), config.getJob().getVersion()));
	return new FileSystemResource(file);
    }
    
    @RequestMapping(value = "/log", method = RequestMethod.GET)
    @ResponseBody
    public FileSystemResource getLog(HttpServletResponse response) throws ErrorException, IOException {
        // Streams the application log from the base directory as an attachment under its own file
        // name.
        File file = filesService.getLogFile();
	response.setContentType("text/plain");
        response.setHeader("Content-Disposition", String.format("attachment; filename=%1$s", file.getName()));
	return new FileSystemResource(file);
    }
    
    /**
     * Saves an uploaded jar in the library directory and loads it into the running class loader;
     * main loads the same directory again at each start.
     */
    @RequestMapping(value = "/lib", method = RequestMethod.POST)
    public ResponseEntity<FileStatus> postLib(HttpServletRequest request) throws IOException, ErrorException {
        return new ResponseEntity<>(filesService.postLib(request), HttpStatus.OK);
    }    
}
