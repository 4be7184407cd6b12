package org.drareza.curl.honestbroker.workflow.steps;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.drareza.curl.framework.config.common.LinkageMethodConfig;
import org.drareza.curl.framework.config.common.ModuleConfig;
import org.drareza.curl.framework.config.common.SiteConfig;
import org.drareza.curl.framework.config.common.VariableConfig;
import org.drareza.curl.honestbroker.util.ApplicationProperties;
import org.drareza.curl.honestbroker.util.ModuleFactory;
import org.drareza.curl.module.api.exception.ErrorException;

/**
 * The process of validating a job.
 */
public class ValidationWorkflowStep extends AbstractWorkflowStep {

	@Override
	public void execute() throws ErrorException, InterruptedException {

		// Every check runs and records its errors before the step fails, so a single run reports
		// all problems found.
		boolean result = true;

		// validate job
		if (!validateJob()) {
			result = false;
		}
		
		// validate modules
		if (!validateModules(config.getLinkageMethods())) {
			result = false;
		}

		// A missing site file is only a warning, but at least one site file must exist.
		int sourceFileCount = 0;
		for (SiteConfig site : config.getSites()) {

			// build source filename from job and site
			String sourceFilename = ApplicationProperties.generateSourceDataFilename(config.getJob(), site) + ".txt";
			File sourceFile = ApplicationProperties.getDataFile(config.getJob().getUuid(), sourceFilename);
			if (sourceFile.exists()) {
				sourceFileCount++;

				// validate source
				try {
					if (!validateSource(sourceFile)) {
						result = false;
					}
				}
				catch (ErrorException e) {
					// The missing variables are already recorded; the other sites and the schema
					// are still checked.
					result = false;
				}

				// TODO validate source data file
			}
			else {
				String message = String.format("Source data file for site %1$s (%2$s) not loaded.", site.getName(), site.getUuid());
				errorsService.save(jobUuid, "Validate", "WARNING", message);
			}
		}

		if (sourceFileCount == 0) {
			result = false;
			errorsService.save(jobUuid, "Validate", "ERROR", "At least one source data file must be loaded.");
		}
		
		// validate job schema
		if (!validateCreateJobSchema()) {
			// Schema creation runs even when earlier checks failed, and it creates the schema and
			// inserts the source table as side effects.
			result = false;
		}

		if (!result) {
			throw new ErrorException(String.format("Validation failed. Review errors for more details."));
		}
	}
	
	private boolean validateJob() throws ErrorException {
		
		boolean result = true;
		try {
			// The expiration must be yyyy-MM-dd and parses to midnight at the start of that day. A
			// job therefore fails validation from the start of its expiration day.
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			Date expirationDate = sdf.parse(config.getJob().getExpiration());
			
			// check whether job has expired
			if (new Date().after(expirationDate)) {
				result = false;
				String message = String.format("The expiration date of %1$s has past and this job is no longer valid.", expirationDate.toString());
				errorsService.save(jobUuid, "Validate", "ERROR", message);
			}
		} 
		catch (ParseException e) {
			// An unparseable expiration also fails validation.
			result = false;
			String message = String.format("The expiration date of %1$s has past and this job is no longer valid.", config.getJob().getExpiration().toString());
			errorsService.save(jobUuid, "Validate", "ERROR", message);
		}
		
		return result;
	}

	private boolean validateSource(File sourceFile) throws ErrorException, InterruptedException {

		boolean result = true;
		
		// if file not uploaded yet report status and return
		if (sourceFile == null || !sourceFile.exists()) {
			// A null or missing file passes with a warning. execute only calls this for files that
			// exist.
			errorsService.save(jobUuid, "Validate", "WARNING", "Source file has not been uploaded to server.");
			return true;
		}

		CSVParser parser = new CSVParserBuilder().withSeparator(INTERMEDIATE_SEPARATOR).withQuoteChar(INTERMEDIATE_QUOTE_CHAR).withEscapeChar(INTERMEDIATE_ESCAPE_CHAR).build();
		CSVReader reader = null;

		try {
			reader = new CSVReaderBuilder(new FileReader(sourceFile)).withCSVParser(parser).build();
			String[] fields = reader.readNext();
			// An empty file has no header, so every variable is reported missing.
			if (fields == null) {
				fields = new String[0];
			}

			// store fields in a hashmap
			HashMap<String, Integer> fieldIndexes = new HashMap<String, Integer>();
			int index = 0;
			for (String field : fields) {
				// Header names are lowercased, and so are the source variables looked up below.
				fieldIndexes.put(field.toLowerCase(), index);
				index++;
			}

			// ensure that necessary fields are in the file
			for (String var : config.getSourceVariables()) {
				if (!fieldIndexes.containsKey(var.toLowerCase())) {
					errorsService.save(jobUuid, "Validate", "ERROR", String.format("Source file %1$s is missing required variable %2$s", sourceFile.getName(), var));
					result = false;
				}
			}

			if (!result) {
				// All missing variables are recorded before this is thrown. execute catches it and
				// goes on with the next site.
				throw new ErrorException(String.format("Source file, %1$s, is missing one or more required variables.", sourceFile.getName()));
			}
		}
		catch (IOException e) {
			errorsService.save(jobUuid, "Validate", "ERROR", String.format("Error reading source file %1$s.", sourceFile.getName()));
			result = false;
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {}
			}
		}
		
		return result;
	}

	private boolean validateModules(LinkageMethodConfig[] methods) {

		boolean result = true;
		// The set removes duplicates, so each module class is loaded only once.
		HashSet<String> classNames = new HashSet<String>();

		// get all unique class names
		for (LinkageMethodConfig method : methods) {
			// skip deterministic methods
			if (method.getType().equals(LinkageMethodConfig.LinkageMethodType.DETERMINISTIC)) {
				continue;
			}
			// A probabilistic method cannot score or classify its pairs without these two modules.
			if (method.getMatchScoreModule() == null || method.getMatchTypeModule() == null) {
				result = false;
				errorsService.save(jobUuid, "Validate", "ERROR", String.format("Linkage method on %1$s needs a match score module and a match type module.", method.getBlockingVariable()));
			}
			// add class names for each module type
			addModuleClassName(method.getMatchScoreModule(), classNames);
			addModuleClassName(method.getMatchTypeModule(), classNames);
			addModuleClassName(method.getMissingTreatmentModule(), classNames);
			// add distance module config from all variables
			for (VariableConfig variable : method.getPrimaryVariables()) {
				addModuleClassName(variable.getModule(), classNames);
			}
			for (VariableConfig variable : method.getSecondaryVariables()) {
				addModuleClassName(variable.getModule(), classNames);
			}
		}

		// ensure that all class can be loaded
		for (String className : classNames) {
			try {
				// The returned module is discarded; only whether the class loads is checked.
				ModuleFactory.getModule(className);
			}
			catch (ErrorException e) {
				result = false;
				errorsService.save(jobUuid, "Validate", "ERROR", String.format("Error loading method class %1$s.\n", className));
			}
		}

		return result;
	}

	/**
	 * Null module configs are skipped.
	 */
	private void addModuleClassName(ModuleConfig module, HashSet<String> classNames) {
		if (module != null) {
			classNames.add(module.getClassName());
		}
	}

	private boolean validateCreateJobSchema() {

		HashSet<String> pairBlockingVariables = new HashSet<String>();
		// The set holds distinct variables for pair tables. The list keeps one entry per method in
		// method order, duplicates included.
		ArrayList<String> methodBlockingVariables = new ArrayList<String>();
		for (LinkageMethodConfig method : config.getLinkageMethods()) {
			pairBlockingVariables.add(method.getBlockingVariable());
			methodBlockingVariables.add(method.getBlockingVariable());
		}
		boolean result = true;

		try {
			dataService.executeCreateJobSchema(config.getJob(), config.getSourceVariables(), pairBlockingVariables, methodBlockingVariables, config.getLinkageMethods().length,
					config.getLinkageCompletion());
			dataService.insertSourceTable(config.getJob(), config.getSites());
		}
		catch (Exception e) {
			result = false;
			errorsService.save(jobUuid, "Validate", "ERROR", String.format("Error creating job database schema. %1$s", e.getMessage()));
		}
		return result;
	}
}
