package org.drareza.curl.site.workflow.steps;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.framework.config.common.ModuleConfig;
import org.drareza.curl.site.config.site.VariableConfig;
import org.drareza.curl.framework.config.common.KeyConfig;
import org.drareza.curl.framework.config.KeyConfigFile;
import org.drareza.curl.site.util.ApplicationProperties;
import org.drareza.curl.site.util.ModuleFactory;

/**
 * The ValidationStep is responsible for validating that all of the required resources (source file, key file)
 * and variables (methods) are available.
 */
public class ValidationWorkflowStep extends AbstractWorkflowStep {
    private static final Logger log = Logger.getLogger(ValidationWorkflowStep.class);

    /**
     * Adds nothing to the base initialization; the properties map stored there is read later for
     * its "inputFile" entry.
     */
    @Override
    public void init(HashMap<String, Object> properties) throws ErrorException {
        super.init(properties);
    }

    @Override
    public void execute() throws ErrorException, InterruptedException {
        // Each check is called even after an earlier one fails, so all their errors get logged;
        // validateJob and validateSource can throw instead, and a throw from validateJob stops
        // every later check.
        boolean result = true;
        
        if (!validateJob()) {
            result = false;
        }
        
        if (!validateKeys()) {
            result = false;
        }

        if (!validateNormalization()) {
            result = false;
        }

        if (!validateCustomization()) {
            result = false;
        }

        if (!validateObfuscation()) {
            result = false;
        }

        if (!validateSource()) {
            result = false;
        }

        if (!result) {
            throw new ErrorException(String.format("Validation failed. Review errors for more details."));
        }
    }

    /**
     * The step publishes no variables, so lookups always yield null and writes are ignored.
     */
    @Override
    public String getValue(String name, String type) {
        return null;
    }

    @Override
    public void setValue(String variableName, String value) {
    }
    
    private boolean validateJob() throws ErrorException {
        boolean result = true;
        
    	try {
	        // DATE_FORMAT has no time part, so the parsed expiration is midnight at the start of
	        // that day in the default time zone, and the job counts as expired from that instant
	        // on.
	        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
	        Date expirationDate = sdf.parse(config.getJob().getExpiration());
	        if (new Date().after(expirationDate)) {
	        	String message = String.format("The expiration date of %1$s has past and this job is no longer valid.", expirationDate.toString());
	            throw new ErrorException(message);
	        }
    	} catch (ParseException e) {
    		// An unparseable expiration is fatal here rather than logged and returned as false.
    		throw new ErrorException(e.getMessage(), e);
    	}
        
        return result;
    }
    
    /**
     * Verifies that every key defined in the job configuration has a corresponding key in the key file.
     * @return true if the key file is valid, otherwise, false.
     * @throws ErrorException
     */
    private boolean validateKeys() throws ErrorException {
        boolean result = true;
        File file = ApplicationProperties.getKeyFile(config.getJob().getUuid());

        // Each early return stops at the first structural problem, because the later checks need a
        // readable, parsed key file.
        if (!file.exists()) {
            errorsService.save(uuid, "Validate", "ERROR", String.format("Key file %1$s is missing.", file.getName()));
            return false;
        } else if (!file.canRead()) {
            errorsService.save(uuid, "Validate", "ERROR", String.format("Key file %1$s cannot be read.", file.getName()));
            return false;
        }

        ObjectMapper mapper = new ObjectMapper();
        KeyConfigFile keyFile;
        try {
            keyFile = mapper.readValue(file, KeyConfigFile.class);
        } catch (IOException e) {
            errorsService.save(uuid, "Validate", "ERROR", String.format("Key file %1$s has an invalid format.", file.getName()));
            return false;
        }
                
        // The key file must belong to this exact job and version; one from another job or from
        // another version of the same job is rejected.
        if (!keyFile.getJob().getUuid().equals(config.getJob().getUuid())) {
            errorsService.save(uuid, "Validate", "ERROR", String.format("Key file's UUID %1$s does not match current job's UUID %2$s.", keyFile.getJob().getUuid(), config.getJob().getUuid()));
            return false;    	
        }
        
        if (keyFile.getJob().getVersion() != config.getJob().getVersion()) {
        	errorsService.save(uuid, "Validate", "ERROR", String.format("Key file's version %1$d does not match job's version %2$d.", keyFile.getJob().getVersion(), config.getJob().getVersion()));
            return false;
        }
        
        // Each configured key name is searched for linearly among the file's keys, and every
        // missing one is logged separately; with no configured keys the method returns true.
        for (String keyName : config.getKeys()) {
            boolean foundKey = false;
            for (KeyConfig key : keyFile.getKeys()) {
                if (keyName.equals(key.getName())) {
                    foundKey = true;
                    break;
                }
            }

            if (!foundKey) {
                errorsService.save(uuid, "Validate", "ERROR", String.format("Required key %1$s is missing from key file %2$s.", keyName, file.getName()));
                result = false;
            }
        }

        return result;
    }

    private boolean validateNormalization() {
        return validateVariableMethods(config.getNormalizationVariables());
    }

    private boolean validateCustomization() {
        return validateVariableMethods(config.getCustomizationVariables());
    }

    private boolean validateObfuscation() {
        return validateVariableMethods(config.getObfuscationVariables());
    }

    /**
     * Validates that the source file is present and correctly formatted.
     * @return true if the source file is valid; otherwise, false.
     * @throws ErrorException
     * @throws InterruptedException
     */
    private boolean validateSource() throws ErrorException, InterruptedException {
        boolean result = true;
        // A missing properties entry and a file absent from disk both fall to the else branch
        // below.
        File inputFile = (File)properties.get("inputFile");
        
        if (inputFile != null && inputFile.exists()) {
        	CSVParser parser = new CSVParserBuilder()
        		.withSeparator(this.getSourceFieldDelimiter())
    			.withQuoteChar(this.getSourceQuoteCharacter())
    			.withEscapeChar(this.getSourceEscapeCharacter())
    			.withIgnoreQuotations(this.isSourceIgnoreQuotations())
    			.build();

        	CSVReader reader = null;
        	try {
                reader = new CSVReaderBuilder(new FileReader(inputFile))
                		.withCSVParser(parser)
                		.withMultilineLimit(this.getSourceMultilineLimit())
                		.build();

                // The first record is the header; its column count becomes the expected width of
                // every later record.
                String[] fields = reader.readNext();
                // An empty file has no header, so every variable is reported missing.
                if (fields == null) {
                    fields = new String[0];
                }
                HashMap<String, Integer> fieldIndexes = new HashMap<String, Integer>();

                // Make note of the field indexes.
                int index = 0;
                for (String field : fields) {
                	// Names are lowercased, so a header "Zip" is found under "zip"; a repeated
                	// header name keeps the index of its last occurrence.
                	fieldIndexes.put(field.toLowerCase(), index);
                	index++;
                }

                // Check to see that the required fields exist.
                for (String var : config.getSourceVariables()) {
                	if (!fieldIndexes.containsKey(var)) {
                        errorsService.save(uuid, "Validate", "ERROR", String.format("Source file %1$s is missing required variable %2$s", inputFile.getName(), var));
                		result = false;
                	}
                }

                // All missing variables were logged above before this throw, so one run reports
                // every one of them.
                if (!result) {
                    throw new ErrorException(String.format("Source file, %1$s, is missing one or more required variables.", inputFile.getName()));
                }

                int lineNumber = 1;
                int expectedFieldCount = fields.length;
                
        		while ((fields = reader.readNext()) != null) {
        			// Thread.interrupted clears the interrupt flag as it checks it; cancellation
        			// through the inherited flag is also checked once per record.
        			if (Thread.interrupted() || isCanceled) {
        				throw new InterruptedException("Thread terminated on interrupt signal.");
        			}
        			numberOfRecordsProcessed++;
                    lineNumber++;

                    if (fields.length != expectedFieldCount) {
                		String message = String.format("ERROR at line %1$d in input file, %2$s. %3$d fields found when expecting %4$d",
                				lineNumber,
                				inputFile.getName(),
                				fields.length,
                				expectedFieldCount);
            			throw new ErrorException(message);
                    }
        		}
            } catch (IOException e) {
                // Only read failures are logged and returned as false; ErrorException and
                // InterruptedException pass through, and the finally block still closes the
                // reader.
                errorsService.save(uuid, "Validate", "ERROR", String.format("Error reading source file %1$s.", inputFile.getName()));
                result = false;
            } finally {
            	// reader stays null if opening the file failed, and a failing close is swallowed
            	// so it cannot replace the outcome.
            	if (reader != null) {
            		try {
	            		reader.close();
	                    log.info(String.format("Closed reader %1$s", inputFile.getAbsolutePath()));
            		} catch (IOException e) {
            		}
            	}
            }
        } else {
            errorsService.save(uuid, "Validate", "ERROR", "Source file has not been uploaded to server.");
            result = false;
        }

        return result;
    }

    private boolean validateVariableMethods(VariableConfig[] variables) {
        boolean result = true;
        // A set, so a module class shared by several variables is loaded and reported only once.
        HashSet<String> classNames = new HashSet<>();

        // Get the list of all the method classes used.
        for (VariableConfig variable : variables) {
            for (ModuleConfig moduleConfig : variable.getModules()) {
                classNames.add(moduleConfig.getClassName());
            }
        }

        for (String className : classNames) {
            try {
                // The created module is discarded; the call only tests that the class loads, and
                // each failing class is logged on its own.
                ModuleFactory.getModule(className);
            } catch(ErrorException e) {
                result = false;
                errorsService.save(uuid, "Validate", "ERROR", String.format("Error loading method class %1$s.\n", className));
            }
        }

        return result;
    }
}
