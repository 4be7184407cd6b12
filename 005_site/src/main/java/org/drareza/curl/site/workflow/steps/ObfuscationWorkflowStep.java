package org.drareza.curl.site.workflow.steps;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.site.config.site.VariableConfig;
import org.drareza.curl.site.util.ApplicationProperties;
import org.drareza.curl.site.workflow.ArrayListMap;
import org.drareza.curl.site.workflow.WorkflowVariable;

/**
 * This class is the workflow step for the Obfuscation step
 *
 */
public class ObfuscationWorkflowStep extends AbstractWorkflowStep {

	private static final Logger log = Logger.getLogger(ObfuscationWorkflowStep.class);

	/**
	 * These lists only map names to column positions in the input record: normalization columns
	 * first, then customization columns.
	 */
	private ArrayListMap<String> normalizationVariables;
	private String[] normalizationValues;
	private ArrayListMap<String> customizationVariables;
	private String[] customizationValues;
	private ArrayListMap<WorkflowVariable> obfuscationVariables;
	private String[] obfuscationValues;
	private String saltFile = null;
	private int traceIncrement;

	/**
	 * Constructor for the ObfuscationWorkflowStep
	 */
	public ObfuscationWorkflowStep() {

		// initialize the list for normalization variables
		normalizationVariables = new ArrayListMap<String>();

		// initialize the list for customization variables
		customizationVariables = new ArrayListMap<String>();

		// initialize the list for obfuscation variables
		obfuscationVariables = new ArrayListMap<WorkflowVariable>();

		// get trace increment from application properties
		traceIncrement = ApplicationProperties.traceIncrement();
	}

	/**
	 * Initializes the step
	 *
	 */
	@Override
	public void init(HashMap<String, Object> properties) throws ErrorException {

		super.init(properties);

		// get the normalization variables configuration
		VariableConfig[] normVars = config.getNormalizationVariables();

		// set up the normalization variables
		for (VariableConfig normVar : normVars) {
			// Names come from the same configuration list, in the same order, that
			// NormalizationWorkflowStep uses for its header and columns.
			normalizationVariables.add(normVar.getName(), normVar.getName());
		}

		// get the customization variables configuration
		VariableConfig[] custVars = config.getCustomizationVariables();

		// initialize customizationValues to the correct size
		customizationValues = new String[custVars.length];

		// set up the customization variables
		for (VariableConfig custVar : custVars) {
			customizationVariables.add(custVar.getName(), custVar.getName());
		}

		// get the obfuscation variables configuration
		VariableConfig[] obfuVars = config.getObfuscationVariables();

		// initialize the obfuscationValues array to the correct size
		obfuscationValues = new String[obfuVars.length];

        // for each obfuscation variable, set up transformers
		for (VariableConfig obfuVar : obfuVars) {
			// Each variable gets this step so its transformers can read values through getValue
			// and write them through setValue.
			WorkflowVariable variable = new WorkflowVariable(obfuVar, this);
			obfuscationVariables.add(obfuVar.getName(), variable);
		}
	}

	/**
	 * Processes the step
	 *
	 */
	@Override
	public void execute() throws ErrorException, InterruptedException {

		File inputFile = (File) properties.get("inputFile");
		File outputFile = (File) properties.get("outputFile");
		int startingLineNumber = (int) properties.getOrDefault("startingLineNumber", 0);
		int lineNumber = startingLineNumber;
		int count = (int) properties.getOrDefault("count", 0);

		// Fixed tab, double quote and backslash, matching the writer in NormalizationWorkflowStep
		// and this step's own output.
		CSVParser parser = new CSVParserBuilder()
				.withSeparator(INTERMEDIATE_SEPARATOR)
				.withQuoteChar(INTERMEDIATE_QUOTE_CHAR)
				.withEscapeChar(INTERMEDIATE_ESCAPE_CHAR).build();

		CSVReader reader = null;
		CSVWriter writer = null;

		log.info(String.format("thread %1$d start %2$d count %3$d", threadNumber, startingLineNumber, count));

		try {
			// Logged before opening, so access problems show in the log even if opening fails.
			log.info(String.format("inputFile = %1$s, exists = %2$b, canRead = %3$b", inputFile.getAbsolutePath(), inputFile.exists(), inputFile.canRead()));
			log.info(String.format("output = %1$s, exists = %2$b, canWrite = %3$b", outputFile.getAbsolutePath(), outputFile.exists(), outputFile.canWrite()));

			// open input and output files
			reader = new CSVReaderBuilder(new FileReader(inputFile)).withCSVParser(parser)
					.withSkipLines(lineNumber)
					.build();

			writer = new CSVWriter(new FileWriter(outputFile), INTERMEDIATE_SEPARATOR, INTERMEDIATE_QUOTE_CHAR, INTERMEDIATE_ESCAPE_CHAR);

			// for appending to existing files, skip header
			if (lineNumber == 0) {

				// skip the header line of the input file
				reader.readNext();
				// The header line counts toward the window as in NormalizationWorkflowStep: start
				// 0 with count 100 gives the header plus 99 records.
				lineNumber++;

				// write the header
				String[] outputValues = new String[obfuscationVariables.size()];
				for (int i = 0; i < obfuscationVariables.size(); i++) {
					outputValues[i] = obfuscationVariables.get(i).getName();
				}
				writer.writeNext(outputValues);
			}

			// for each line in the input file (source values for one record)
			// initialize error count
			long errorCount = 0;
			String[] inputValues;
			while ((count == 0 || lineNumber < startingLineNumber + count) && (inputValues = reader.readNext()) != null) {

				// check for interrupt
				if (Thread.interrupted() || isCanceled) {
					// Thread.interrupted also clears the flag. The finally block still closes both
					// files.
					throw new InterruptedException("Thread terminated on interrupt signal.");
				}

				// increment count of number of records processed
				numberOfRecordsProcessed += 1;

				// increment line count
				lineNumber++;

				// copy the normalization values into the normalization values
				// array
				normalizationValues = new String[normalizationVariables.size()];
				// With 3 normalization and 2 customization variables, columns 0 to 2 go to
				// normalizationValues and 3 to 4 to customizationValues; extra columns are
				// ignored. A shorter record makes arraycopy throw IndexOutOfBoundsException
				// outside the per-variable try.
				System.arraycopy(inputValues, 0, normalizationValues, 0, normalizationVariables.size());

				customizationValues = new String[customizationVariables.size()];
				System.arraycopy(inputValues, normalizationVariables.size(), customizationValues, 0, customizationVariables.size());

				// for each obfuscation variable in configuration,
				// determine any applicable transformers
				for (WorkflowVariable obfuscationVariable : obfuscationVariables) {

					// use the variable transformers to obfuscate
					// the value for the variable
					try {
						obfuscationVariable.process();
					}
					catch (WarningException e) {

						// increment errorCount
						errorCount++;

						// Same scheme as normalization: with a limit of 100, warnings 1 to 99 are
						// saved, the 100th becomes one threshold notice, and later ones are only
						// counted.
						if (errorCount < getMaxWarningsDisplayedPerThread()) {
							errorsService.save(uuid, "Obfuscate", "WARNING",
									String.format("Issue processing %1$s variable at line %2$d. %3$s",
											obfuscationVariable.getName(),
											lineNumber, e.getMessage()));
						} else if (errorCount == getMaxWarningsDisplayedPerThread()) {
							errorsService.save(uuid, "Obfuscate", "WARNING",
									String.format("Warning threshold of %1$d exceeded. Additional warnings will not be logged for this thread.",
											getMaxWarningsDisplayedPerThread()));
						}
					}
					catch (Exception e) {
						// Any other failure stops the whole step, reporting the variable and line.
						throw new ErrorException(String.format("Error processing %1$s variable at line %2$d. %3$s",
										obfuscationVariable.getName(),
										lineNumber, e.getMessage()), e);
					}
				}

				// write the output values to the output file
				writer.writeNext(obfuscationValues);

				// report on memory use every traceIncrement lines
				if ((traceIncrement > 0) && (lineNumber % traceIncrement == 0) && (lineNumber > 0)
						) {
					long memoryUsage = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024;
					log.info(String.format("thread %1$d line %2$d memory %3$d KB", threadNumber, lineNumber, memoryUsage));
				}
			}

		} catch (IOException e) {
			throw new ErrorException(String.format("Unable to read inputFile %1$s or write outputFie %2$s", inputFile.getName(), outputFile.getName()), e);
		} finally {
			// Close failures are ignored so they cannot replace an exception already thrown from
			// the try block.
			if (reader != null) {
				try {
					reader.close();
					log.info(String.format("Closed reader %1$s", inputFile.getAbsolutePath()));
				} catch (IOException e) {
					// not much to do about this
				}
			}

			if (writer != null) {
				try {
					writer.flush();
					writer.close();
					log.info(String.format("Closed writer %1$s", outputFile.getAbsolutePath()));
				} catch (IOException e) {
					// not much to do about this
				}
			}

		}

	}

	/**
	 * Gets the value for the named normalization, customization or
	 * obfuscation variable
	 *
	 */
	@Override
    public String getValue(String variableName, String type) {
		String value = null;

		if ("normalizationValue".equals(type)) {
			value = normalizationValues[normalizationVariables.getIndex(variableName)];
		} else if ("customizationValue".equals(type)) {
			value = customizationValues[customizationVariables.getIndex(variableName)];
		} else {
			value = obfuscationValues[obfuscationVariables.getIndex(variableName)];
		}

		return value;

	}

	/**
	 * Sets the value for the named variable
	 *
	 */
	@Override
    public void setValue(String variableName, String value) {
		obfuscationValues[obfuscationVariables.getIndex(variableName)] = value;
	}

}
