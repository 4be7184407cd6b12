package org.drareza.curl.honestbroker.model;

import java.math.BigDecimal;

/**
 * The BlockProfile represents basic statistics on a variable across multiple blocks.
 */
public class BlockProfile {
	/**
	 * Name of the variable being profiled.
	 */
	private String variableName;

	/**
	 * The number of blocks in which the variable has values.
	 */
	private int blockCount;

	/**
	 * Average of non-missing values for the variable.
	 */
	private BigDecimal average;

	/**
	 * Minimum of non-missing values for the variable.
	 */
	private BigDecimal minimum;

	/**
	 * Maximum of non-missing values for the variable.
	 */
	private BigDecimal maximum;

	/**
	 * Standard deviation of all non-missing values for the variable.
	 */
	private BigDecimal standardDeviation;

	/**
	 * The statistics are BigDecimal and start as null, so an unset value can be told apart from
	 * zero. blockCount is an int and starts at 0.
	 */
	public BlockProfile() {
	}

	@Override
	public String toString() {
		// Unset statistics print as "null" in this string.
		return "BlockProfile(" +
				"variableName=" + getVariableName() +
				", blockCount=" + getBlockCount() +
				", average=" + getAverage() +
				", minimum=" + getMinimum() +
				", maximum=" + getMaximum() +
				", standardDeviation=" + getStandardDeviation() +
				")";
	}

	public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public int getBlockCount() {
		return blockCount;
	}

	public void setBlockCount(int blockCount) {
		this.blockCount = blockCount;
	}

	public BigDecimal getAverage() {
		return average;
	}

	public void setAverage(BigDecimal average) {
		this.average = average;
	}

	public BigDecimal getMinimum() {
		return minimum;
	}

	public void setMinimum(BigDecimal minimum) {
		this.minimum = minimum;
	}

	public BigDecimal getMaximum() {
		return maximum;
	}

	public void setMaximum(BigDecimal maximum) {
		this.maximum = maximum;
	}

	public BigDecimal getStandardDeviation() {
		return standardDeviation;
	}

	public void setStandardDeviation(BigDecimal standardDeviation) {
		this.standardDeviation = standardDeviation;
	}
}
