/*
 * Manages files in a job's data directory and in the shared library directory. Expected source
 * filenames come from the job's honest broker config:
 * ApplicationProperties.generateSourceDataFilename builds one name per site, and an upload is
 * accepted only if it matches one of them. Step output is reachable only for the two profiling
 * steps, which WorkflowsService finds by name. ConfigService supplies the result filename. Both
 * upload methods stream the first file part of a multipart request to disk and overwrite any
 * existing file, and postLib also adds the saved jar to the running class loader.
 */
package org.drareza.curl.honestbroker.api.files;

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
import org.drareza.curl.framework.config.HonestBrokerConfigFile;
import org.drareza.curl.framework.config.common.SiteConfig;
import org.drareza.curl.honestbroker.api.config.ConfigService;
import org.drareza.curl.honestbroker.api.workflows.WorkflowsService;
import org.drareza.curl.honestbroker.model.Config;
import org.drareza.curl.honestbroker.model.FileStatus;
import org.drareza.curl.honestbroker.model.Step;
import org.drareza.curl.honestbroker.util.ApplicationProperties;
import org.drareza.curl.module.api.exception.ErrorException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FilesService {
	private static final Logger log = Logger.getLogger(FilesService.class);

	@Autowired
	private WorkflowsService workflowsService;
	@Autowired
	private ConfigService configService;
	
	/**
	 * Upper bound on the lines getNLines returns for a step review preview.
	 */
	private static final int NUMBER_OF_REVIEW_LINES = 20;

	public FilesService() {}
	
	public ArrayList<FileStatus> getSources(String uuid) throws ErrorException, IOException {
		ArrayList<FileStatus> sources = new ArrayList<>();
		File configFile = ApplicationProperties.getHonestBrokerConfigFile(uuid);
		HonestBrokerConfigFile config = HonestBrokerConfigFile.unmarshal(configFile);
		File dataDirectory = ApplicationProperties.getDataDirectory(uuid);
		for (SiteConfig site : config.getSites()) {
			// Paths are built from the config alone with .txt added, in the config's site order,
			// so an entry appears even before its file is uploaded.
			sources.add(new FileStatus(new File(dataDirectory, ApplicationProperties.generateSourceDataFilename(config.getJob(), site) + ".txt")));
		}
		return sources;
	}

	/**
	 * Uses the commons-fileupload streaming API, which reads parts in request order without
	 * buffering them. Form fields are logged and skipped, and the loop ends after the first file
	 * part is written.
	 */
	public FileStatus postSource(String uuid, HttpServletRequest request) throws ErrorException {
		if (!ServletFileUpload.isMultipartContent(request))
			throw new ErrorException("Invalid file upload request format.");

		File sourceFile = null;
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
					continue;
				}

				// The data directory is created on the first upload for a job.
				File dataDir = ApplicationProperties.getDataDirectory(uuid);
				if (!dataDir.exists()) {
					dataDir.mkdirs();
					log.info(String.format("Created new data directory, %1$s", dataDir.getName()));
				}

				// verify the filename is in a valid format using job uuid
				final File configFile = ApplicationProperties.getHonestBrokerConfigFile(uuid);
				final HonestBrokerConfigFile config = HonestBrokerConfigFile.unmarshal(configFile);
				// Matching ignores case and needs the expected name as a prefix plus a .txt
				// ending. For example, an upload named ABC-copy.TXT matches an expected name abc
				// and is saved as abc.txt. The stored name is always the generated one, and the
				// first matching site in config order wins.
				final String filename = item.getName().toLowerCase();
				for (SiteConfig site : config.getSites()) {
					final String sourceFilename = ApplicationProperties.generateSourceDataFilename(config.getJob(), site);
					if (filename.toLowerCase().startsWith(sourceFilename.toLowerCase()) && filename.toLowerCase().endsWith(".txt")) {
						sourceFile = new File(ApplicationProperties.getDataDirectory(uuid), sourceFilename + ".txt");
						break;
					}
				}
				// No site matched, so nothing is written. The finally block still closes the
				// part's stream.
				if (sourceFile == null) {
					throw new ErrorException(String.format("Data file, %1$s, does not match a site UUID and/or job version.", filename));
				}
				
				// always overwrite existing files
				if (sourceFile.exists()) {
					sourceFile.delete();
					log.info(String.format("Deleted existing data file, %1$s", sourceFile.getName()));
				}
				// FileOutputStream starts the file empty, and the whole part is copied into it
				// before the loop breaks. Later parts are left unread.
				outputStream = new FileOutputStream(sourceFile);
				IOUtils.copy(inputStream, outputStream);
				break;
			}
		} catch (IOException e) {
			// The message names the target file only when the failure came after a site was
			// matched.
			if (sourceFile != null)
				throw new ErrorException(String.format("Unable to write file, %1$s", sourceFile.getName()), e);
			throw new ErrorException(e.getMessage(), e);
		} catch (FileUploadException e) {
			throw new ErrorException(String.format("File upload error %1$s", e.getMessage()), e);
		} finally {
			// Close failures are swallowed so they can't replace an exception already being
			// thrown.
			if (inputStream != null) try { inputStream.close(); } catch (Exception e) {}
			if (outputStream != null) try { outputStream.close(); } catch (Exception e) {}
		}
		return new FileStatus(sourceFile);
	}
	
	public void deleteSource(String uuid, String name) throws ErrorException {
		// The name is resolved in the job's data directory. Deleting a name that isn't there
		// throws instead of returning quietly.
		File file = ApplicationProperties.getDataFile(uuid, name);
		if (file.exists()) {
			file.delete();
			return;
		} 
		throw new ErrorException(String.format("Data file %1$s does not exist on server.", name));
	}
	
	public ArrayList<String> getStepReview(String uuid, String name) throws ErrorException {
		// Only Block Profiling and Results Profiling have previewable output. The check uses the
		// step's stored name, while the error message shows the requested name.
		Step step = workflowsService.get(uuid, name);
		if (step.getStepName().equals("Block Profiling") || step.getStepName().equals("Results Profiling"))
			return getNLines(new File(ApplicationProperties.getDataDirectory(uuid), step.getOutputFile()));
		throw new ErrorException(String.format("Unsupported step name, %1$s", name));
	}

	public File getOutputFile(String jobUuid, String stepName) throws ErrorException {
		Step step = workflowsService.get(jobUuid, stepName);
		if (step.getStepName().equals("Block Profiling") || step.getStepName().equals("Results Profiling"))
			return ApplicationProperties.getDataFile(jobUuid, step.getOutputFile());
		throw new ErrorException(String.format("Unsupported step name, %1$s", stepName));
	}

	public File getNetworkIdsFile(String jobUuid, String filename) throws ErrorException {
		// Resolves the given filename through getDataFile without consulting any step.
		return ApplicationProperties.getDataFile(jobUuid, filename);
	}

	public File getResultFile(String jobUuid) throws ErrorException, IOException {
		// Loads the job config on each call to read the result filename.
		Config config = configService.getConfig(jobUuid);
		return ApplicationProperties.getDataFile(jobUuid, config.getResultFilename());
	}

	public File getLogFile() throws ErrorException {
		// The log file has a fixed name directly under the base directory.
		return new File(ApplicationProperties.getBaseDirectory(), "curl-honestbroker.log");
	}

	/**
	 * Same streaming flow as postSource, except that any file part is accepted as a jar under its
	 * own lowercased last path segment. For example, Lib/Module.JAR is saved as module.jar.
	 */
	public FileStatus postLib(HttpServletRequest request) throws IOException, ErrorException {
		if (!ServletFileUpload.isMultipartContent(request))
			throw new ErrorException("Invalid file upload request format.");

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
					continue;
				}

				File libDir = ApplicationProperties.getLibDirectory();
				if (!libDir.exists()) {
					libDir.mkdirs();
					log.info(String.format("Created new library directory, %1$s", libDir.getName()));
				}

				final String filename = item.getName().toLowerCase();
				// keep only the last path segment so the upload stays inside the library directory
				libFile = new File(libDir, new File(filename).getName());
				// always overwrite existing files
				if (libFile.exists()) {
					libFile.delete();
					log.info(String.format("Deleted existing library file, %1$s", libFile.getName()));
				}
				outputStream = new FileOutputStream(libFile);
				IOUtils.copy(inputStream, outputStream);
				log.info(String.format("Created library file, %1$s", libFile.getName()));

				// add file path to dynamic class loader
				try {
					// After the copy, the jar is added to this class's loader, so its classes can
					// be loaded without a restart.
					ClassLoaderUtil.addFileToClassPath(libFile, this.getClass().getClassLoader());
					log.info(String.format("Loaded classes from library file, %1$s", libFile.getName()));
					break;
				} catch (IllegalArgumentException e) {
					throw new ErrorException(String.format("Unable to load classes from %1$s", libFile.getName()), e);
				}
			}
		} catch (IOException e) {
			if (libFile != null)
				throw new ErrorException(String.format("Unable to write file, %1$s", libFile.getName()), e);
			throw new ErrorException(e.getMessage(), e);
		} catch (FileUploadException e) {
			throw new ErrorException(String.format("File upload error %1$s", e.getMessage()), e);
		} finally {
			if (inputStream != null) try { inputStream.close(); } catch (Exception e) {}
			if (outputStream != null) try { outputStream.close(); } catch (Exception e) {}
		}
		// Reached with no file when the request held only form fields.
		if (libFile == null)
			throw new ErrorException("Invalid file upload request format.");
		return new FileStatus(libFile);
	}
	
	private ArrayList<String> getNLines(File file) throws ErrorException {
		ArrayList<String> lines = new ArrayList<>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			// The size check runs after readLine, so reading stops once 20 lines are collected. An
			// empty file gives an empty list.
			while ((line = reader.readLine()) != null && lines.size() < NUMBER_OF_REVIEW_LINES) {
				lines.add(line);
			}
		} catch (FileNotFoundException e) {
			throw new ErrorException(String.format("File not found, %1$s", file.getName()), e);
		} catch (IOException e) {
			throw new ErrorException(String.format("Error reading from file, %1$s", file.getName()), e);
		}  finally {
			// The reader is closed on every path, and a failure while closing is ignored.
			if (reader != null) try { reader.close(); } catch (IOException e){}
		}
		return lines;
	}
}
