package org.drareza.curl.module.weightoptimization;

/**
 * One value of a DataRow.
 */
public class DataCell {

	private Object value;

	/**
	 * @param type unused; DataRow always passes 0
	 * @param value the column value, may be null
	 */
	public DataCell(int type, Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value == null ? "" : value.toString();
	}
}
