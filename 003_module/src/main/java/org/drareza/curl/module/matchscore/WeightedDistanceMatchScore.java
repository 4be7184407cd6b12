/*
 * Turns per-field distances into one weighted score: process sums distance times weight over the
 * fields, then forces the result to zero unless enough fields scored exactly 100.
 */
package org.drareza.curl.module.matchscore;

import java.util.HashMap;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.MatchScoreModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

public class WeightedDistanceMatchScore extends AbstractModule implements MatchScoreModule {

	protected int minExactMatch;

	@Override
	public void init(HashMap<String, Object> properties) throws ErrorException {
		super.init(properties);
		minExactMatch = (int) properties.getOrDefault("minExactMatch", 2);
	}

	@Override
	public double process(double[] distances, double[] weights) throws WarningException {
		double score = 0;
		int exactMatchCount = 0;
		for (int i = 0; i < distances.length; i++) {
			score += distances[i] * weights[i];
			if (distances[i] == 100) {
				exactMatchCount++;
			}
		}
		// Example with minExactMatch 2: distances 100, 80, 100 and weights 0.5, 0.3, 0.2 give 94
		// with two exact matches, so 94 is kept; distances 100, 80, 90 have only one exact match
		// and give 0.
		if (exactMatchCount < minExactMatch) {
			score = 0;
		}
		return score;
	}
}
