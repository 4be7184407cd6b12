package org.drareza.curl.module.weightoptimization;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Adaptation of the sql Java Class ResultSet
 * 
 */
public class CURLResultSet {

	public ResultSet resultSet;

	public CURLResultSet(ResultSet rs) {
		this.resultSet = rs;
	}

	/**
	 * Get the next line in form of a DataRow holding the first noOfCols columns
	 * 
	 * @return Next record in the ResultSet, or null if there is none or it
	 *         could not be read
	 */
	public DataRow getNextRow(int noOfCols) {

		DataRow result = null;
		try {
			// A missing result set is reported as null, the same way as running out of rows.
			if (resultSet == null) {
				return null;
			}
			// Each call moves the cursor forward one row, so rows are read once and in order.
			if (resultSet.next()) {
				// Initialize the row to the dimension of columns
				result = new DataRow(noOfCols);
				for (int i = 1; i <= noOfCols; i++) {
					// The column number = i-1 because the result set starts at
					// column 1 (not 0)
					result.addCell(resultSet.getObject(i), i - 1);
				}
			}
		} catch (SQLException ex) {
			// A read error drops any partly filled row, so callers cannot tell it apart from the
			// end of data.
			result = null;
		}
		return result;
	}
}
