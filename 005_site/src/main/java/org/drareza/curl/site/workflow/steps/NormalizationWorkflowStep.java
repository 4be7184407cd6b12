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
 * This class is the workflow step for the Normalization step
 *
 */
public class NormalizationWorkflowStep extends AbstractWorkflowStep {

	private static final Logger log = Logger.getLogger(NormalizationWorkflowStep.class);

	/**
	 * Source header names, lower-cased, mapped to their column position in sourceValues.
	 * sourceValues holds the record being processed.
	 */
	private ArrayListMap<String> sourceVariables;
	private String[] sourceValues;
	/**
	 * Normalization variables in configuration order. That order sets both the header and the
	 * column order of normalizationValues.
	 */
	private ArrayListMap<WorkflowVariable> normalizationVariables;
	private String[] normalizationValues;
	private int traceIncrement;

	/**
	 * Constructor for the NormalizationWorkflowStep
	 */
	public NormalizationWorkflowStep() {
		// initialize the list for input variables
		sourceVariables = new ArrayListMap<String>();
		// initialize the list for normalization variables
		normalizationVariables = new ArrayListMap<WorkflowVariable>();
		// get trace increment from application properties
		traceIncrement = ApplicationProperties.traceIncrement();
	}

	/**
	 * Initializes the step
	 *
	 */
	@Override
	public void init(HashMap<String, Object> properties) throws ErrorException {

		// Must run before setSourceVariables, which reads the inputFile property and config.
		super.init(properties);

		// set up the input variables
		setSourceVariables();

		// get the normalization variables configuration
		VariableConfig[] normVars = config.getNormalizationVariables();

		// initialize the normalizationValues array to the correct size
		normalizationValues = new String[normVars.length];

        // for each normalization variable, set up transformers
		for (VariableConfig normVar : normVars) {
			// The variable gets this step so its transformers can read and write values through
			// getValue and setValue.
			WorkflowVariable variable = new WorkflowVariable(normVar, this);
			normalizationVariables.add(normVar.getName(), variable);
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
		// startingLineNumber is the number of input lines to skip, and 0 means this chunk begins
		// with the header. A count of 0 reads to the end of the file.
		int startingLineNumber = (int) properties.getOrDefault("startingLineNumber", 0);
		int lineNumber = startingLineNumber;
		int count = (int) properties.getOrDefault("count", 0);

		// Built with the same settings as in setSourceVariables, so the header and the records
		// split into columns the same way.
		CSVParser parser = new CSVParserBuilder()
				.withSeparator(getSourceFieldDelimiter())
				.withQuoteChar(getSourceQuoteCharacter())
				.withEscapeChar(getSourceEscapeCharacter())
				.withIgnoreQuotations(isSourceIgnoreQuotations()).build();

		CSVReader reader = null;
		CSVWriter writer = null;

		log.info(String.format("thread %1$d start %2$d count %3$d", threadNumber, startingLineNumber, count));

		try {

			// open input and output files
			reader = new CSVReaderBuilder(new FileReader(inputFile))
					.withCSVParser(parser)
					.withSkipLines(lineNumber)
					.withMultilineLimit(getSourceMultilineLimit())
					.build();

			writer = new CSVWriter(new FileWriter(outputFile), INTERMEDIATE_SEPARATOR, INTERMEDIATE_QUOTE_CHAR, INTERMEDIATE_ESCAPE_CHAR);

			// for appending to existing files, skip header
			if (lineNumber == 0) {

				// write the header
				writer.writeNext(getHeader());

				// skip the header line of the input file
				sourceValues = reader.readNext();
				// The header counts toward the window. Start 0 with count 100 handles the header
				// plus 99 records, while start 100 with count 100 handles lines 101 to 200. The
				// count test comes before readNext, so no record past the window is consumed.
				lineNumber++;
			}

			// initialize error count
			long errorCount = 0;
			// for each line in the input file (source values for one record)
			while ((count == 0 || lineNumber < startingLineNumber + count) && (sourceValues = reader.readNext()) != null) {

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

				// initialize the normalization values to the correct size
				normalizationValues = new String[normalizationVariables.size()];

				// for each normalization variable in configuration,
				// determine any applicable transformers
				for (WorkflowVariable normalizationVariable : normalizationVariables) {

					// use the variable transformers to normalize
					// the value for the variable

					try {
						// Variables run in configuration order and normalizationValues is emptied
						// for each record. A variable can therefore read only values set earlier
						// in this record; later ones are still null.
						normalizationVariable.process();
					}
					catch (WarningException e) {

						// increment errorCount
						errorCount++;

						// errorCount runs over all records of this thread. With a limit of 100,
						// warnings 1 to 99 are saved, the 100th is replaced by one threshold
						// notice, and later ones are only counted.
						if (errorCount < getMaxWarningsDisplayedPerThread()) {
							errorsService.save(uuid, "Normalize", "WARNING",
									String.format("Issue processing %1$s variable at line %2$d. %3$s",
											normalizationVariable.getName(),
											lineNumber, e.getMessage()));
						} else if (errorCount == getMaxWarningsDisplayedPerThread()) {
							errorsService.save(uuid, "Normalize", "WARNING",
									String.format("Warning threshold of %1$d exceeded. Additional warnings will not be logged for this thread.",
											getMaxWarningsDisplayedPerThread()));
						}
					}
					catch (Exception e) {
						// Any other failure stops the whole step, reporting the variable and line.
						throw new ErrorException(String.format("Error processing %1$s variable at line %2$d. %3$s",
								normalizationVariable.getName(),
								lineNumber, e.getMessage()), e);
					}
				}

				// write the output values to the output file
				writer.writeNext(normalizationValues);

				// report on memory use every traceIncrement lines
				if ((traceIncrement > 0) && (lineNumber % traceIncrement == 0)) {
					// Heap in use, in KB.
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
	 * Gets the value for the named source or normalization variable
	 *
	 */
	@Override
    public String getValue(String variableName, String type) {
		if ("sourceValue".equals(type)) {
			// Only type "sourceValue" reads the source record. Any other type reads the
			// normalization values of the current record.
			return sourceValues[sourceVariables.getIndex(variableName)];
		} else {
			return normalizationValues[normalizationVariables.getIndex(variableName)];
		}
	}

	/**
	 * Sets the value for the named variable
	 *
	 */
	@Override
    public void setValue(String variableName, String value) {
		// Only normalization values can be written here.
		normalizationValues[normalizationVariables.getIndex(variableName)] = value;
	}

	// PRIVATE METHODS

	/**
	 * Sets up the source fields from the file headers
	 *
	 */
	private void setSourceVariables() throws ErrorException {

		// Only the header line is read, and the reader is closed before execute opens the file
		// again.
		File inputFile = (File) properties.get("inputFile");

		// set up the CSVParser for parsing the input file
		CSVParser parser = new CSVParserBuilder()
				.withSeparator(getSourceFieldDelimiter())
				.withQuoteChar(getSourceQuoteCharacter())
				.withEscapeChar(getSourceEscapeCharacter())
				.withIgnoreQuotations(isSourceIgnoreQuotations()).build();
		CSVReader reader = null;
		String[] fileSourceVars = null;

		// get the source file variables names
		try {
			// open input file
			reader = new CSVReaderBuilder(new FileReader(inputFile))
					.withCSVParser(parser)
					.withMultilineLimit(getSourceMultilineLimit())
					.build();

			// read the variable names from the first line of the file
			fileSourceVars = reader.readNext();
		} catch (IOException e) {
			throw new ErrorException(String.format("Unable to read inputFile %1$s", inputFile.getName()), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}

		// set the source variables
		for (int i=0; i < fileSourceVars.length; i++)
			sourceVariables.add(fileSourceVars[i].toLowerCase(), fileSourceVars[i].toLowerCase());

		// verify that all required variables are present in the source file
		String[] configSourceVars = config.getSourceVariables();
		// Header names were lower-cased, but configured names are compared unchanged, so a
		// configured name matches only if written in lower case. All missing names are gathered
		// into one comma-separated message.
		StringBuilder missingSourceVars = new StringBuilder();

		for (int i=0; i < configSourceVars.length; i++) {
			if (!sourceVariables.containsKey(configSourceVars[i])) {
				if (missingSourceVars.length() > 0){
					missingSourceVars.append(", ");
				}
				missingSourceVars.append(configSourceVars[i]);
			}
		}

		if (missingSourceVars.length() > 0) {
			throw new ErrorException(String.format("Missing required files variable(s): %1$s", missingSourceVars));
		}
	}

	/**
	 * Get a header from the normalization variables configuration
	 *
	 */
	private String[] getHeader() {

		// Same order as normalizationValues, so each header name sits above its column.
		String[] header = new String[normalizationVariables.size()];
		for (int i = 0; i < normalizationVariables.size(); i++) {
			header[i] = normalizationVariables.get(i).getName();
		}
		return header;
	}

}
