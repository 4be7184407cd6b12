package org.drareza.curl.module.weightoptimization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.drareza.curl.module.api.DistanceModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * Fellegi-Sunter weight estimation with the EM method: every row of one sample is compared with
 * every row of the other, field by field, and the m and u probabilities of agreement are estimated
 * from the agreement patterns.
 */
public class WeightEstimator {

	private static final int MAX_ITERATIONS = 1000;
	// Keeps the probabilities inside (0, 1), so that log2(m/u) stays finite.
	private static final double MIN_PROBABILITY = 1e-6;

	private double epsilon;
	private double mi;
	private double ui;
	private double fieldMatchingThreshold;
	private int numberOfFields;
	private int minNumRecords;

	public WeightEstimator(double epsilon, double mi, double ui, double fieldMatchingThreshold, int numberOfFields,
			int minNumRecords) {
		this.epsilon = epsilon;
		this.mi = mi;
		this.ui = ui;
		this.fieldMatchingThreshold = fieldMatchingThreshold;
		this.numberOfFields = numberOfFields;
		this.minNumRecords = minNumRecords;
	}

	/**
	 * @return the agreement weight log2(m/u) of each field
	 */
	public double[] runEMMethodAllToAll(CURLResultSet a, CURLResultSet b, DistanceModule[] d, double p)
			throws ErrorException, WarningException {
		List<DataRow> rowsA = readRows(a);
		List<DataRow> rowsB = readRows(b);
		if (rowsA.size() < minNumRecords || rowsB.size() < minNumRecords) {
			throw new ErrorException(String.format("Samples of %1$d and %2$d rows; at least %3$d are needed on each side.",
					rowsA.size(), rowsB.size(), minNumRecords));
		}

		// Count the pairs of each agreement pattern (bit k set = field k agrees).
		Map<BitSet, Integer> patterns = new HashMap<>();
		for (DataRow rowA : rowsA) {
			for (DataRow rowB : rowsB) {
				BitSet pattern = new BitSet(numberOfFields);
				for (int k = 0; k < numberOfFields; k++) {
					// A missing value gives -1, which counts as no agreement.
					pattern.set(k, d[k].process(rowA.getData(k).getValue(), rowB.getData(k).getValue()) >= fieldMatchingThreshold * 100);
				}
				patterns.merge(pattern, 1, Integer::sum);
			}
		}
		double total = (double) rowsA.size() * rowsB.size();

		double[] m = new double[numberOfFields];
		double[] u = new double[numberOfFields];
		Arrays.fill(m, mi);
		Arrays.fill(u, ui);
		for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
			// E step: the probability g that the pairs of a pattern are matches.
			double sumG = 0;
			double[] sumGAgree = new double[numberOfFields];
			double[] sumUAgree = new double[numberOfFields];
			for (Map.Entry<BitSet, Integer> entry : patterns.entrySet()) {
				double pm = p;
				double pu = 1 - p;
				for (int k = 0; k < numberOfFields; k++) {
					boolean agree = entry.getKey().get(k);
					pm *= agree ? m[k] : 1 - m[k];
					pu *= agree ? u[k] : 1 - u[k];
				}
				double g = pm / (pm + pu);
				int count = entry.getValue();
				sumG += count * g;
				for (int k = 0; k < numberOfFields; k++) {
					if (entry.getKey().get(k)) {
						sumGAgree[k] += count * g;
						sumUAgree[k] += count * (1 - g);
					}
				}
			}
			// M step
			double change = 0;
			for (int k = 0; k < numberOfFields; k++) {
				double newM = clamp(sumG > 0 ? sumGAgree[k] / sumG : MIN_PROBABILITY);
				double newU = clamp(total - sumG > 0 ? sumUAgree[k] / (total - sumG) : MIN_PROBABILITY);
				change = Math.max(change, Math.max(Math.abs(newM - m[k]), Math.abs(newU - u[k])));
				m[k] = newM;
				u[k] = newU;
			}
			double newP = clamp(sumG / total);
			change = Math.max(change, Math.abs(newP - p));
			p = newP;
			if (change <= epsilon) {
				break;
			}
		}

		double[] weights = new double[numberOfFields];
		for (int k = 0; k < numberOfFields; k++) {
			weights[k] = Math.log(m[k] / u[k]) / Math.log(2);
		}
		return weights;
	}

	/**
	 * Turns agreement weights into non-negative weights that sum to 1 (negative weights count as
	 * 0; when none is positive, all fields weigh the same), so that the weighted sum of distances
	 * of 0..100 scores on 0..100.
	 */
	public double[] weightsTo0_100(double[] weights) {
		double[] result = new double[weights.length];
		double sum = 0;
		for (int k = 0; k < weights.length; k++) {
			result[k] = Math.max(0, weights[k]);
			sum += result[k];
		}
		for (int k = 0; k < weights.length; k++) {
			result[k] = sum > 0 ? result[k] / sum : 1.0 / weights.length;
		}
		return result;
	}

	private List<DataRow> readRows(CURLResultSet resultSet) {
		List<DataRow> rows = new ArrayList<>();
		DataRow row;
		while ((row = resultSet.getNextRow(numberOfFields)) != null) {
			rows.add(row);
		}
		return rows;
	}

	private static double clamp(double probability) {
		return Math.min(1 - MIN_PROBABILITY, Math.max(MIN_PROBABILITY, probability));
	}
}
