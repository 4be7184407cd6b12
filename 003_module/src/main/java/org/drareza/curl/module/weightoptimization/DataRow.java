/*
 * Holds one record as a fixed-size array of DataCell objects, filled by index through addCell and
 * read back through getData.
 */
package org.drareza.curl.module.weightoptimization;

public class DataRow {

	private DataCell[] dataCells;

	public DataRow(int noCols) {
		this.dataCells = new DataCell[noCols];
	}

	public void addCell(Object object, int i) {
		this.dataCells[i] = new DataCell(0, object);
	}

	public DataCell getData(int k) {
		try {
			// Indexes past the end return null here, and the catch returns null for negative ones.
			if (k >= this.dataCells.length)
				return null;
			else
				return this.dataCells[k];
		} catch (Exception ex) {
			return null;
		}

	}

	@Override
	public String toString() {
		String res = "";
		for (int i = 0; i < this.dataCells.length; i++) {
			res += this.getData(i);
		}
		return res;
	}
}
