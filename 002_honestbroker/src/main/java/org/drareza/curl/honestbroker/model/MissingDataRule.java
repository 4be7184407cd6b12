/*
 * Holds one numbered rule as a mutable bean: the names of variables that have data, the names of
 * variables missing data, and the value imputed for the rule. Nothing here checks the values or
 * links the two name arrays.
 */
package org.drareza.curl.honestbroker.model;

import java.util.Arrays;

/**
 * Tracks the variables that do or do not have data and the imputed value for a numbered rule.
 */
public class MissingDataRule {
	private int ruleNumber;
	private String[] variablesWithData;
	private String[] variablesWithMissingData;
	/**
	 * Stays 0.0 until set, so an unset rule cannot be told apart from one that imputes zero.
	 */
	private double imputedValue;

	public MissingDataRule() {
	}

	@Override
	public String toString() {
		// Arrays.deepToString lists the names and prints "null" for an array that was never set.
		return "MissingDataRule(" +
				"ruleNumber=" + getRuleNumber() +
				", variablesWithData=" + Arrays.deepToString(getVariablesWithData()) +
				", variablesWithMissingData=" + Arrays.deepToString(getVariablesWithMissingData()) +
				", imputedValue=" + getImputedValue() +
				")";
	}

	public int getRuleNumber() {
		return ruleNumber;
	}

	public void setRuleNumber(int ruleNumber) {
		this.ruleNumber = ruleNumber;
	}

	public String[] getVariablesWithData() {
		return variablesWithData;
	}

	/**
	 * Keeps the caller's array reference, so later changes to that array show up through the
	 * getter and toString.
	 */
	public void setVariablesWithData(String[] variablesWithData) {
		this.variablesWithData = variablesWithData;
	}

	public String[] getVariablesWithMissingData() {
		return variablesWithMissingData;
	}

	public void setVariablesWithMissingData(String[] variablesWithMissingData) {
		this.variablesWithMissingData = variablesWithMissingData;
	}

	public double getImputedValue() {
		return imputedValue;
	}

	public void setImputedValue(double imputedValue) {
		this.imputedValue = imputedValue;
	}
}
