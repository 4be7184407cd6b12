/*
 * Keeps each job's files on disk, in directories that ApplicationProperties resolves from the job
 * uuid, and hands them to FilesController. The three upload methods share one pattern: the
 * multipart body is read with the Commons FileUpload streaming iterator, form fields are logged
 * and skipped, and the first file part is written out before the method stops. Step records from
 * WorkflowsService name the data file a step reads or writes, and postSource rewrites those names
 * after saving a new source. Uploaded jars go onto the class loader at once, as main does for the
 * library directory at start.
 */
package org.drareza.curl.site.api.files;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import jodd.util.ClassLoaderUtil;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.site.api.workflows.WorkflowsService;
import org.drareza.curl.site.config.site.SiteConfigFile;
import org.drareza.curl.framework.config.KeyConfigFile;
import org.drareza.curl.site.model.FileStatus;
import org.drareza.curl.site.model.Step;
import org.drareza.curl.site.util.ApplicationProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FilesService {
    
    private static final Logger log = Logger.getLogger(FilesService.class);
    
    /**
     * Supplies Step records by job uuid and step name; their input and output file names locate
     * the data files.
     */
    @Autowired
    private WorkflowsService workflowsService;
    
    /**
     * Upper bound on the number of lines getNLines returns for a step review.
     */
    private static final int NUMBER_OF_REVIEW_LINES = 20;
    
    /**
     * The path is built from the uuid without checking whether the key file exists yet.
     */
    public ArrayList<FileStatus> getKeys(String uuid) throws IOException, ErrorException {
        ArrayList<FileStatus> files = new ArrayList<>();
	files.add(new FileStatus(ApplicationProperties.getKeyFile(uuid)));
	return files;
    }
    
    public FileStatus postKeys(String uuid, HttpServletRequest request) throws ErrorException {
        // isMultipartContent requires a POST with a multipart content type; anything else fails
        // before the body is read.
        if (!ServletFileUpload.isMultipartContent(request)) {
            throw new ErrorException("Invalid file upload request format.");
        } else {
            File keyOutputFile = null;
            InputStream inputStream = null;
            try {
                ServletFileUpload upload = new ServletFileUpload();
                // The streaming iterator hands out parts in request order, and a part's stream is
                // readable only until next() is called, so each part is used within its own loop
                // pass.
                FileItemIterator iterator = upload.getItemIterator(request);
                while (iterator.hasNext()) {
                    FileItemStream item = iterator.next();
                    inputStream = item.openStream();
                    if (item.isFormField()) {
                        // Form fields are read to text only to log them, then closed and cleared
                        // so the finally block does not close them a second time.
                        log.info(String.format("Found form field %1$s = %2$s", item.getFieldName(), Streams.asString(inputStream)));
                        inputStream.close();
                        inputStream = null;
                    } else {
                        ObjectMapper mapper = new ObjectMapper();
                        // The upload is parsed before anything on disk changes, so malformed JSON
                        // throws here as an IOException and leaves the old key file untouched;
                        // because keyOutputFile is still null, the outer catch reports the
                        // parser's own message.
                        KeyConfigFile keyFile = mapper.readValue(inputStream, KeyConfigFile.class);
                        keyOutputFile = ApplicationProperties.getKeyFile(uuid);
                        File keyDir = ApplicationProperties.getKeyDirectory(uuid);
                        // A new job may have no key directory yet, so it is created along with any
                        // missing parents.
                        if (!keyDir.exists()) {
                            keyDir.mkdirs();
                            log.info(String.format("Created new key directory, %1$s", keyDir.getName()));
                        }
                        if (keyOutputFile.exists()) {
                            keyOutputFile.delete();
                            log.info(String.format("Deleted existing key file, %1$s", keyOutputFile.getName()));
                        }
                        FileOutputStream outputStream = null;
                        try {
                            outputStream = new FileOutputStream(keyOutputFile);
                            // The parsed object is written back with indentation, so the stored
                            // file is the re-serialized KeyConfigFile rather than the uploaded
                            // bytes.
                            mapper.enable(SerializationFeature.INDENT_OUTPUT);
                            mapper.writeValue(outputStream, keyFile);
                            log.info(String.format("Created key file, %1$s", keyOutputFile.getName()));
                        } catch (IOException ex) {
                            throw new ErrorException(String.format("Unable to write key file, %1$s", keyOutputFile.getName()));
                        } finally {
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                    log.info(String.format("Closed outputStream %1$s", keyOutputFile.getAbsolutePath()));
                                } catch (Exception ex) {
                                }
                            }
                        }
                        // Returns on the first file part, leaving any later parts unread.
                        return new FileStatus(keyOutputFile);
                    }
                }
            } catch (IOException ex) {
                // keyOutputFile is set only after parsing succeeds, so a file name in the message
                // means the upload had already parsed.
                if (keyOutputFile != null) {
                    throw new ErrorException(String.format("Unable to write file, %1$s", keyOutputFile.getName()), ex);
                } else {
                    throw new ErrorException(ex.getMessage(), ex);
                }
            } catch (FileUploadException ex) {
                throw new ErrorException(String.format("File upload error %1$s", ex.getMessage()), ex);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        // Reached only when the body held no file part, for example when it carried form fields
        // alone.
        throw new ErrorException("Invalid file upload request format.");
    }

    public void deleteKey(String uuid, String name) throws ErrorException {
        // The path comes from the uuid alone; name appears only in the error message.
        File file = ApplicationProperties.getKeyFile(uuid);
        if (file.exists()) {
            file.delete();
        } else {
            throw new ErrorException(String.format("Key file %1$s does not exist on server.", name));
        }
    }
    
    public ArrayList<FileStatus> getSources(String uuid) throws ErrorException, IOException {
        ArrayList<FileStatus> sources = new ArrayList<>();
	// The source file is the Normalize step's input file name, resolved in the job's data
	// directory.
	sources.add(new FileStatus(getStepInputFile(uuid, "Normalize")));
	return sources;
    }
    
    public FileStatus postSource(String uuid, HttpServletRequest request) throws ErrorException {
        if (!ServletFileUpload.isMultipartContent(request)) {
            throw new ErrorException("Invalid file upload request format.");
        } else {
            File sourceFile = null;
	    InputStream inputStream = null;
	    FileOutputStream outputStream = null;
            // The Normalize step is loaded before the upload because its current input name marks
            // the old source to delete, and the same record is updated once the new file is
            // written.
            Step step = workflowsService.get(uuid, "Normalize");
            try {
                ServletFileUpload upload = new ServletFileUpload();
                FileItemIterator iterator = upload.getItemIterator(request);
                while (iterator.hasNext()) {
                    FileItemStream item = iterator.next();
                    inputStream = item.openStream();
                    if (item.isFormField()) {
                        log.info(String.format("Found form field %1$s = %2$s", item.getFieldName(), Streams.asString(inputStream)));
                        inputStream.close();
                        inputStream = null;
                    } else {
                        File dataDir = ApplicationProperties.getDataDirectory(uuid);
                        if (!dataDir.exists()) {
                            dataDir.mkdirs();
                            log.info(String.format("Created new data directory, %1$s", dataDir.getName()));
                        }
                        // The old source is found by the name stored in the step rather than the
                        // upload's name, so it is removed even when the new file is named
                        // differently.
                        sourceFile = new File(ApplicationProperties.getDataDirectory(uuid), step.getInputFile());
                        if (sourceFile.exists()) {
                            sourceFile.delete();
                            log.info(String.format("Deleted existing data file, %1$s", sourceFile.getName()));
                        }
                        // The stored name is the lowercased base name of the client's file name;
                        // for example, Reports/Sales.CSV becomes sales.csv in the data directory.
                        String filename = new File(item.getName().toLowerCase()).getName();
                        sourceFile = new File(ApplicationProperties.getDataDirectory(uuid), filename);
                        outputStream = new FileOutputStream(sourceFile);
			// IOUtils.copy reads the part to its end; both streams are closed in the finally
			// block.
			IOUtils.copy(inputStream, outputStream);
                        // Only the first file part is stored; later parts are not read.
                        break;
                    }
                }
            } catch (IOException ex) {
                if (sourceFile != null) {
                    throw new ErrorException(String.format("Unable to write file, %1$s", sourceFile.getName()), ex);
                } else {
                    throw new ErrorException(ex.getMessage(), ex);
                }
            } catch (FileUploadException ex) {
                throw new ErrorException(String.format("File upload error %1$s", ex.getMessage()), ex);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ex) {
                    }
                }
		if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ex) {
                    }
                }
            }
            // With no file part nothing was written, and no step record is changed.
            if (sourceFile == null) {
                throw new ErrorException("Invalid file upload request format.");
            }
            log.info(String.format("Created data file, %1$s", sourceFile.getName()));
            // Normalize and Validate are both set to the new name, for example sales.csv, so the
            // two steps name the same source file.
            step.setInputFile(sourceFile.getName());
	    workflowsService.save(step);
	    step = workflowsService.get(uuid, "Validate");
            step.setInputFile(sourceFile.getName());
	    workflowsService.save(step);
            return new FileStatus(sourceFile);
        }
    }
    
    public void deleteSource(String uuid, String name) throws ErrorException {
	// Here the file is resolved from both the uuid and the given name.
	File file = ApplicationProperties.getDataFile(uuid, name);
	if (file.exists()) {
            file.delete();
        } else {
            throw new ErrorException(String.format("Source file %1$s does not exist on server.", name));
        }
    }
    
    public File getStepInputFile(String uuid, String name) throws ErrorException {
	Step step = workflowsService.get(uuid, name);
        // The check is made on the stored step's name: only Normalize has a served input file, and
        // any other step raises ErrorException.
        if (step.getStepName().equals("Normalize")) {
            return new File(ApplicationProperties.getDataDirectory(uuid), step.getInputFile());
        } else {
            throw new ErrorException(String.format("Unsupported step name, %1$s", name));
        }
    }
    
    public ArrayList<String> getStepReview(String uuid, String name) throws ErrorException {
        Step step = workflowsService.get(uuid, name);
        if (step.getStepName().equals("Normalize")
	    || step.getStepName().equals("Customize") 
	    || step.getStepName().equals("Obfuscate")) {
            return getNLines(new File(ApplicationProperties.getDataDirectory(uuid), step.getOutputFile()));
        } else {
            throw new ErrorException(String.format("Unsupported step name, %1$s", name));
        }
    }
    
    public File getOutputFile(String uuid) throws ErrorException, IOException {
	Step step = workflowsService.get(uuid, "Obfuscate");
        return new File(ApplicationProperties.getDataDirectory(uuid), step.getOutputFile());
    }
    
    public File getLogFile() throws ErrorException {
        // The log has the fixed name curl-site.log in the base directory, and its existence is not
        // checked here.
        return new File(ApplicationProperties.getBaseDirectory(), "curl-site.log");
    }
    
    public FileStatus postLib(HttpServletRequest request) throws IOException, ErrorException {
        if (!ServletFileUpload.isMultipartContent(request)) {
            throw new ErrorException("Invalid file upload request format.");
        } else {
            File libFile = null;
	    InputStream inputStream = null;
	    FileOutputStream outputStream = null;
            try {
                ServletFileUpload upload = new ServletFileUpload();
                FileItemIterator iterator = upload.getItemIterator(request);
                while (iterator.hasNext()) {
                    FileItemStream item = iterator.next();
                    inputStream = item.openStream();
                    if (item.isFormField()) {
                        log.info(String.format("Found form field %1$s = %2$s", item.getFieldName(), Streams.asString(inputStream)));
                        inputStream.close();
                        inputStream = null;
                    } else {
                        // Jars go to the single library directory shared by all uuids rather than
                        // to a per-job one; main reads this directory at start.
                        File libDir = ApplicationProperties.getLibDirectory();
                        if (!libDir.exists()) {
                            libDir.mkdirs();
                            log.info(String.format("Created new library directory, %1$s", libDir.getName()));
                        }
                        // Keep only the base name so the upload stays inside the library directory
                        String filename = new File(item.getName().toLowerCase()).getName();
                        libFile = new File(libDir, filename);
                        // An existing jar with the same lowercased name is replaced on disk.
                        if (libFile.exists()) {
                            libFile.delete();
                            log.info(String.format("Deleted existing library file, %1$s", libFile.getName()));
                        }
                        outputStream = new FileOutputStream(libFile);
			IOUtils.copy(inputStream, outputStream);
                        log.info(String.format("Created library file, %1$s", libFile.getName()));
			try {
			    // The jar is added to the class loader that loaded FilesService, so its classes
			    // can be found without a restart; an IllegalArgumentException from this call
			    // becomes an ErrorException naming the jar.
			    ClassLoaderUtil.addFileToClassPath(libFile, this.getClass().getClassLoader());
                            log.info(String.format("Loaded classes from library file, %1$s", libFile.getName()));
			} catch (IllegalArgumentException ex) {
			    throw new ErrorException(String.format("Unable to load classes from %1$s", libFile.getName()), ex);
			}
			// Only the first file part is stored and loaded.
			break;
                    }
                }
            } catch (IOException ex) {
                if (libFile != null) {
                    throw new ErrorException(String.format("Unable to write file, %1$s", libFile.getName()), ex);
                } else {
                    throw new ErrorException(ex.getMessage(), ex);
                }
            } catch (FileUploadException ex) {
                throw new ErrorException(String.format("File upload error %1$s", ex.getMessage()), ex);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ex) {
                    }
                }
		if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ex) {
                    }
                }
            }
            // A body carrying only form fields ends here with an error.
            if (libFile == null) {
                throw new ErrorException("Invalid file upload request format.");
            }
            return new FileStatus(libFile);
        }        
    }
    
    /**
     * Reads at most NUMBER_OF_REVIEW_LINES lines from the start of the file.
     */
    private ArrayList<String> getNLines(File file) throws ErrorException {
	// Trace: a 5-line file gives all 5 lines, while a 100-line file gives its first 20; the loop
	// reads a 21st line, finds the list full and stops, so the rest is never read.
	ArrayList<String> lines = new ArrayList<>();

	BufferedReader reader = null;
	try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                if (lines.size() < NUMBER_OF_REVIEW_LINES) {
                    lines.add(line);
                } else {
                    break;
                }
            }
	} catch (FileNotFoundException ex) {
            throw new ErrorException(String.format("File not found, %1$s", file.getName()), ex);
	} catch (IOException ex) {
            throw new ErrorException(String.format("Error reading from file, %1$s", file.getName()), ex);
	} finally {
            // Close failures are logged rather than thrown, so the lines already read are still
            // returned.
            if (reader != null) {
                try {
                    reader.close();
                    log.info(String.format("Closed reader %1$s", file.getAbsolutePath()));
		} catch (IOException ex) {
                    log.error(String.format("Error closing reader %1$s", file.getAbsolutePath()), ex);
		}
            }
	}

	return lines;
    }
    
    public SiteConfigFile getConfig(String jobUuid) throws IOException, ErrorException {
	// Reads the job's site config JSON with a default ObjectMapper; FilesController uses its site
	// uuid and job version to name the output download.
	File configFile = ApplicationProperties.getSiteConfigFile(jobUuid);
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(configFile, SiteConfigFile.class);
    }
}
