package org.drareza.curl.site.workflow.steps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;

/**
 * This class is the workflow step for the review step (review of source file)
 *
 */
public class ReviewWorkflowStep extends AbstractWorkflowStep {

    private static final Logger log = Logger.getLogger(ReviewWorkflowStep.class);
    /**
     * Maximum number of raw lines copied to the preview.
     */
    private int PREVIEW_LINE_COUNT = 100;

    /**
     * Constructor for the ReviewWorkflowStep
     */
    public ReviewWorkflowStep() {

    }

    /**
     * Processes the step
     *
     */
    @Override
    public void execute() throws ErrorException, InterruptedException {

        File inputFile = (File) properties.get("inputFile");
        File outputFile = (File) properties.get("outputFile");

        log.info(String.format("inputFile = %1$s, exists = %2$b, canRead = %3$b", inputFile.getAbsolutePath(), inputFile.exists(), inputFile.canRead()));
        log.info(String.format("output = %1$s, exists = %2$b, canWrite = %3$b", outputFile.getAbsolutePath(), outputFile.exists(), outputFile.canWrite()));

        BufferedReader reader = null;
        BufferedWriter writer = null;
        String line;
        int lineNumber = 0;

        try {
            // open input and output files
            reader = new BufferedReader(new FileReader(inputFile));
            // Lines are copied as raw text, not parsed as CSV, so a quoted field spanning lines
            // can be cut at the limit.
            writer = new BufferedWriter(new FileWriter(outputFile));

            // copy the input file to the output file as is
            // to a maximum of PREVIEW_LINE_COUNT lines
            while ((line = reader.readLine()) != null && lineNumber < PREVIEW_LINE_COUNT) {
            	// Once the limit is reached, the loop still reads one more line before the count
            	// test stops it, and that line is dropped.
            	writer.write(line);
            	// newLine writes the platform line separator, so line endings may differ from the
            	// input.
            	writer.newLine();
            	lineNumber++;
            }

        } catch (IOException e) {
            // The IOException is not attached as the cause, so only the file names reach the
            // caller.
            throw new ErrorException(String.format("Error reading or writing %1$s or %2$s.",
                    inputFile.getName(), outputFile.getName()));

        } finally {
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
	 * Always null, since this step has no variables.
	 */
	@Override
	public String getValue(String name, String type) {
		return null;
	}

	/**
	 * Sets the value for the named variable
	 *
	 */
	@Override
    public void setValue(String variableName, String value) {

	}
}
