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

public class CustomizationWorkflowStep extends AbstractWorkflowStep {

  private static final Logger log = Logger.getLogger(CustomizationWorkflowStep.class);

  // List of normalization variable names in the order they are written back to CSV
  // Index is used to map the normalizationValues array to a normalization variable name
  private ArrayListMap<String> normalizationVariables = new ArrayListMap<String>();
  /**
   * The current input row. getValue reads normalization values from it by column position.
   */
  private String[] normalizationValues;

  // List of customization variables in the order they are written back to CSV
  // Index is used to map the customizationValues array to a customization variable name
  private ArrayListMap<WorkflowVariable> customizationVariables = new ArrayListMap<WorkflowVariable>();
  /**
   * Per-row results, indexed like customizationVariables. The array is replaced for every row.
   */
  private String[] customizationValues;

  private int traceIncrement = ApplicationProperties.traceIncrement();

  @Override
  public void init(HashMap<String, Object> properties) throws ErrorException {
    super.init(properties);

    VariableConfig[] normVars = config.getNormalizationVariables();
    for (VariableConfig normVar : normVars) {
      // The insertion position of each name must match its column in the input file, because
      // getValue indexes the row by it.
      normalizationVariables.add(normVar.getName(), normVar.getName());
    }

    VariableConfig[] custVars = config.getCustomizationVariables();
    customizationValues = new String[custVars.length];
    for (VariableConfig custVar : custVars) {
      // initialize customization
      WorkflowVariable variable = new WorkflowVariable(custVar, this);
      customizationVariables.add(custVar.getName(), variable);
    }
  }

  @Override
  public void execute() throws ErrorException, InterruptedException {
    // Only the slice that starts at line 0 reads the header row and writes the output header.
    int startingLineNumber = (int) properties.getOrDefault("startingLineNumber", 0);
    int lineNumber = startingLineNumber;

    // A count of 0 means reading to the end of the file.
    int count = (int) properties.getOrDefault("count", 0);

    File inputFile = (File) properties.get("inputFile");
    File outputFile = (File) properties.get("outputFile");

    // Tab separator, double quote and backslash escape, the same settings the writer below uses.
    CSVParser parser =
        new CSVParserBuilder().withSeparator(INTERMEDIATE_SEPARATOR).withQuoteChar(INTERMEDIATE_QUOTE_CHAR).withEscapeChar(INTERMEDIATE_ESCAPE_CHAR).build();

    CSVReader reader = null;
    CSVWriter writer = null;

    log.info(String.format("thread %1$d start %2$d count %3$d", threadNumber, startingLineNumber, count));

    try {
      log.info(String.format("inputFile = %1$s, exists = %2$b, canRead = %3$b", inputFile.getAbsolutePath(),
          inputFile.exists(), inputFile.canRead()));

      log.info(String.format("output = %1$s, exists = %2$b, canWrite = %3$b", outputFile.getAbsolutePath(),
          outputFile.exists(), outputFile.canWrite()));

      // Skips the first startingLineNumber lines so each thread starts at its own slice of the
      // file.
      reader = new CSVReaderBuilder(new FileReader(inputFile)).withCSVParser(parser).withSkipLines(lineNumber).build();

      writer = new CSVWriter(new FileWriter(outputFile), INTERMEDIATE_SEPARATOR, INTERMEDIATE_QUOTE_CHAR, INTERMEDIATE_ESCAPE_CHAR);

      if (startingLineNumber == 0) {
        normalizationValues = reader.readNext();
        lineNumber++;

        // write header for normalization and customization variables
        String[] outputValues = new String[normalizationVariables.size() + customizationVariables.size()];
        // Only the first normalizationVariables.size() input columns are copied. A row with fewer
        // columns makes arraycopy throw.
        System.arraycopy(normalizationValues, 0, outputValues, 0, normalizationVariables.size());

        for (int i = 0; i < customizationVariables.size(); i++) {
          outputValues[normalizationVariables.size() + i] = customizationVariables.get(i).getName();
        }

        writer.writeNext(outputValues);
      }

      long errorCount = 0;

      // The bound is checked before reading, so no row past the slice is consumed. For example,
      // start 100 with count 50 reads 50 rows. In the slice at 0 the header already advanced
      // lineNumber, so it reads count - 1 data rows.
      while ((count == 0 || lineNumber < startingLineNumber + count) && (normalizationValues = reader.readNext()) != null) {

        // check for an interrupt signal or a cancel on each line
        if (Thread.interrupted() || isCanceled) {
          // Thread.interrupted clears the flag. run then records the step as CANCELED.
          throw new InterruptedException(String.format("Thread %1$d terminiated on interrupt signal.", threadNumber));
        }

        // Counts data rows only, never the header.
        ++numberOfRecordsProcessed;
        ++lineNumber;

        // reset customization values for the line being processed
        customizationValues = new String[customizationVariables.size()];

        // process the normalization values to create the customization values
        for (WorkflowVariable customizationVariable : customizationVariables) {
          // Variables run in configuration order, so a parameter can read a customization value
          // computed earlier on the same row. Any exception other than a warning ends the thread.
          try {
            // process the variable using the workflow modules configured for the variable
            customizationVariable.process();
          } catch (WarningException e) {
            // increment error count
            ++errorCount;

            // errorCount is kept per thread across all rows. With a maximum of 100, warnings 1 to
            // 99 are saved, the 100th saves a single threshold notice, and later warnings are
            // counted but not saved.
            if (errorCount < getMaxWarningsDisplayedPerThread()) {
              // record error
              errorsService.save(uuid, "Customize", "WARNING",
                  String.format("Issue processing %1$s variable at line %2$d. %3$s", customizationVariable.getName(),
                      lineNumber, e.getMessage()));
            } else if (errorCount == getMaxWarningsDisplayedPerThread()) {
              // record error
              errorsService
                  .save(
                      uuid,
                      "Customize",
                      "WARNING",
                      String
                          .format(
                              "Issue threshold of %1$d exceeded. Additional warnings will not be logged for this thread.",
                              getMaxWarningsDisplayedPerThread()));
            }
          } catch (Exception e) {
            // any other error terminates this thread
            throw new ErrorException(String.format("Error processing %1$s variable at line %2$d. %3$s",
                customizationVariable.getName(), lineNumber, e.getMessage()), e);
          }
        }

        // create array of original and new fields
        String[] outputValues = new String[normalizationVariables.size() + customizationVariables.size()];
        // Output row: the input columns first, then one column per customization variable, in the
        // same order as the header.
        System.arraycopy(normalizationValues, 0, outputValues, 0, normalizationVariables.size());
        System.arraycopy(customizationValues, 0, outputValues, normalizationVariables.size(),
            customizationVariables.size());

        // write updated input values (original and new fields) to output file
        writer.writeNext(outputValues);

        // log memory use every N lines
        if (traceIncrement > 0 && (lineNumber % traceIncrement) == 0) {
          // Used heap in KB. For example, 512 MB total with 128 MB free logs 393216.
          long memoryUsage =
              (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024;
          log.info(String.format("thread %1$d line %2$d memory %3$d KB", threadNumber, lineNumber, memoryUsage));
        }
      }
    } catch (IOException e) {
      // The IOException is kept as the cause.
      throw new ErrorException(String.format("Unable to read inputFile %1$s or write outputFie %2$s",
          inputFile.getName(), outputFile.getName()), e);
    } finally {
      if (reader != null) {
        try {
          // Close failures are ignored so they do not replace an exception already thrown from the
          // loop.
          reader.close();
          log.info(String.format("Closed reader %1$s", inputFile.getAbsolutePath()));
        } catch (IOException e) {
          // ignore errors on close
        }
      }
      if (writer != null) {
        try {
          // Runs on error too, so rows already written reach the output file.
          writer.flush();
          writer.close();
          log.info(String.format("Closed writer %1$s", outputFile.getAbsolutePath()));
        } catch (IOException e) {
          // ignore errors on close
        }
      }
    }
  }

  @Override
  public String getValue(String variableName, String type) {
    String value = null;

    // get value of the specified variable
    if ("normalizationValue".equals(type)) {
      // Any type other than "normalizationValue", including the "sourceValue" used to seed a
      // variable, reads this row's customization value.
      value = normalizationValues[normalizationVariables.getIndex(variableName)];
    } else {
      value = customizationValues[customizationVariables.getIndex(variableName)];
    }

    return value;
  }

  @Override
  public void setValue(String variableName, String value) {
    // set value of the specified variable
    customizationValues[customizationVariables.getIndex(variableName)] = value;
  }
}
