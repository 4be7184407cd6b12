/*
 * Writes query rows to a CSV file as a Spring RowCallbackHandler. writeHeader emits the column
 * names first. The JDBC query then calls processRow once per row, which writes that row's values
 * for the same columns in the same order, and close flushes and closes the writer. A failed row
 * write surfaces as an SQLException from processRow or as an ErrorException from close.
 */
package org.drareza.curl.honestbroker.workflow;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.drareza.curl.module.api.exception.ErrorException;
import org.springframework.jdbc.core.RowCallbackHandler;

public class TableExporter implements RowCallbackHandler {
    private File outputFile;
    private String columnNames[];
    private final CSVWriter writer;

    public TableExporter(FileWriter fileWriter, String[] columnNames) {
        this.outputFile = outputFile;
        this.columnNames = columnNames;
        // Comma separated, with quote and escape characters set to NUL, which opencsv treats as
        // none: fields are written unquoted and unescaped, and each line ends in \n.
        writer = new CSVWriter(fileWriter, ',', '\0', '\0',"\n");
    }

    public void writeHeader() throws ErrorException {

        try {
            writer.writeNext(columnNames);
            writer.flush();
        } catch (IOException e) {
            throw new ErrorException(String.format("Error opening output file %1$s. %2$s", outputFile, e.getMessage()), e);
        }
    }

    public void processRow(ResultSet resultSet) throws SQLException {

        String[] values = new String[columnNames.length];

        for (int i = 0; i < values.length; i++) {
            // Columns are read by label, so each name has to match a label in the result set.
            values[i] = resultSet.getString(columnNames[i]);
        }

        try {
            writer.writeNext(values);
        } catch (Exception e) {
            throw new SQLException(e);
        }
    }

    public void close() throws ErrorException {
        if (writer != null) {
            try {
                // Flush before close so buffered lines reach the file. checkError also reports a
                // row that writeNext failed to write, which it records instead of throwing.
                writer.flush();
                boolean failed = writer.checkError();
                writer.close();
                if (failed) {
                    throw new IOException("Not every row could be written.");
                }
            } catch (IOException e) {
                throw new ErrorException(String.format("Error writing output file. %1$s", e.getMessage()), e);
            }
        }
    }

}
