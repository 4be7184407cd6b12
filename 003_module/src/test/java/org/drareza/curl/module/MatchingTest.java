/*
 * Checks match scoring, match type thresholds, missing data treatments and EM weight optimization.
 * EM input comes from ResultSet proxies built over string arrays, so no database is needed; the
 * optimizer's weights are checked for order and for summing to 1.
 */
package org.drareza.curl.module;

import static org.drareza.curl.module.Modules.init;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.Arrays;

import org.drareza.curl.module.api.DistanceModule;
import org.drareza.curl.module.api.MatchType;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.distance.ExactMatchDistance;
import org.drareza.curl.module.matchscore.WeightedDistanceMatchScore;
import org.drareza.curl.module.matchtype.*;
import org.drareza.curl.module.missingtreatment.*;
import org.drareza.curl.module.weightoptimization.EMWeightOptimizer;
import org.junit.jupiter.api.Test;

class MatchingTest {

	@Test
	void matchScoreAndTypes() throws Exception {
		WeightedDistanceMatchScore score = init(new WeightedDistanceMatchScore());
		double[] weights = { 0.5, 0.3, 0.2 };
		// 0.5*100 + 0.3*80 + 0.2*100 = 50 + 24 + 20 = 94.
		assertEquals(94, score.process(new double[] { 100, 80, 100 }, weights), 1e-9);
		assertEquals(0, score.process(new double[] { 100, 80, 90 }, weights));
		TwoClassMatchType two = init(new TwoClassMatchType(), "threshold", 80.0);
		// The threshold itself counts as MATCH; 79.9 does not.
		assertEquals(MatchType.MATCH, two.process(80));
		assertEquals(MatchType.NON_MATCH, two.process(79.9));
		ThreeClassMatchType three = init(new ThreeClassMatchType(), "thresholdUp", 90.0, "thresholdDown", 70);
		assertEquals(MatchType.MATCH, three.process(95));
		// The lower threshold 70 is inclusive, giving PROBABLE_MATCH, while 69.9 falls to
		// NON_MATCH.
		assertEquals(MatchType.PROBABLE_MATCH, three.process(70));
		assertEquals(MatchType.NON_MATCH, three.process(69.9));
	}

	@Test
	void missingData() throws Exception {
		double[] distances = { 100, -1, 80 };
		double[] weights = { 0.5, 0.3, 0.2 };
		// The -1 distance is replaced by 50 in place in the distances array.
		init(new FixedValueMissingTreatment(), "fixedDistance", 50.0).process(distances, weights);
		assertArrayEquals(new double[] { 100, 50, 80 }, distances);

		WeightRedistributionMissingDataTreatment redistribution = init(new WeightRedistributionMissingDataTreatment());
		redistribution.process(new double[] { 100, -1, 80 }, weights);
		// The missing field's weight 0.3 is dropped and the remaining 0.5 and 0.2 are scaled by
		// their sum 0.7, so they again sum to 1.
		assertArrayEquals(new double[] { 0.5 / 0.7, 0, 0.2 / 0.7 }, weights, 1e-9);
		double[] halfMissing = { 0.5, 0.5 };
		redistribution.process(new double[] { -1, 100 }, halfMissing);
		// With one of two fields missing, the expected weights are all zero rather than a
		// redistributed 1 for the other field.
		assertArrayEquals(new double[] { 0, 0 }, halfMissing);
	}

	/** A result set over the given rows, as the honest broker's sample query gives it. */
	private static ResultSet rows(String[][] rows) {
		// The row index lives in a one-element array so the lambda can change it; next advances
		// it, and every other call is answered as a 1-based column read of the current row.
		int[] row = { -1 };
		return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class },
				(proxy, method, args) -> method.getName().equals("next") ? ++row[0] < rows.length : rows[row[0]][(int) args[0] - 1]);
	}

	/** Row i of both samples is one person: the name always agrees, the year on some other pairs too, the noise at random. */
	private static String[][] sample(int size, int noiseFactor) {
		String[][] rows = new String[size][];
		for (int i = 0; i < size; i++) {
			// Row i of both samples has the same name, so those pairs always agree on it; year
			// repeats every 4 rows, and noise i*2%5 against i*3%5 agrees for the same person only
			// when i is a multiple of 5.
			rows[i] = new String[] { "NAME" + i, "YEAR" + i % 4, "NOISE" + i * noiseFactor % 5 };
		}
		return rows;
	}

	private static EMWeightOptimizer optimizer(int sizeA, int sizeB) throws Exception {
		DistanceModule[] distances = { init(new ExactMatchDistance()), init(new ExactMatchDistance()), init(new ExactMatchDistance()) };
		// Sample A uses noise factor 2 and sample B factor 3, and all three fields are compared
		// with exact match.
		return init(new EMWeightOptimizer(), "ResultSet_a", rows(sample(sizeA, 2)), "ResultSet_b", rows(sample(sizeB, 3)),
				"distanceEstimator", distances);
	}

	@Test
	void emWeightsFavourTheAgreeingField() throws Exception {
		double[] weights = new double[3];
		optimizer(12, 12).process(weights);
		assertTrue(weights[0] > weights[1] && weights[1] > weights[2], Arrays.toString(weights));
		assertEquals(1, weights[0] + weights[1] + weights[2], 1e-9);
		// Samples of 12 and 9 rows are expected to end in a WarningException rather than in
		// weights.
		assertThrows(WarningException.class, () -> optimizer(12, 9).process(new double[3]));
	}
}
