/*
 * Reads two JDBC result sets, EM parameters and an array of distance modules from the property map
 * in init, then process runs all-to-all EM between both sets through a WeightEstimator, rescales
 * the estimates with weightsTo0_100 and writes them back into the caller's array. init must run
 * before process, because process uses the wrapped result sets, parameters and distance modules
 * that init stores. Any failure inside process reaches the caller as a WarningException.
 */
package org.drareza.curl.module.weightoptimization;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.DistanceModule;
import org.drareza.curl.module.api.MultiDoubleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * Estimates field weights with the EM method over two result sets.
 *
 */

public class EMWeightOptimizer extends AbstractModule implements MultiDoubleValueModule {

	private static final Logger log = Logger.getLogger(EMWeightOptimizer.class);

	private CURLResultSet resultSet_a;

	private CURLResultSet resultSet_b;

	private WeightEstimator estimator;

	private double fieldMatchingThreshold;
	private DistanceModule[] distancesEstimator;

	private double emMi; // mi, default 0.9
	private double emEpsilon; // epsilon, default 0.00002

	private double emUi; // ui, default 0.1

	private double pi; // p(m0), default 0.9

	private int minNumRecords;

	private ArrayList<String> mappedPairs = new ArrayList<>();

	@Override
	public void init(HashMap<String, Object> properties) throws ErrorException {
		super.init(properties);
		log.info("DEBUG: INIT");
		// A missing result set still gets wrapped, giving a CURLResultSet whose getNextRow always
		// returns null.
		ResultSet sqlResultSet_a = (ResultSet) properties.getOrDefault("ResultSet_a", null);
		ResultSet sqlResultSet_b = (ResultSet) properties.getOrDefault("ResultSet_b", null);
		this.resultSet_a = new CURLResultSet(sqlResultSet_a);
		this.resultSet_b = new CURLResultSet(sqlResultSet_b);

		// The casts from Object need boxed Double values in the map, so an Integer such as 1 would
		// throw ClassCastException rather than convert.
		this.emMi = (double) properties.getOrDefault("emMi", 0.9);
		this.emEpsilon = (double) properties.getOrDefault("emEpsilon", 0.00002);
		this.emUi = (double) properties.getOrDefault("emUi", 0.1);

		this.pi = (double) properties.getOrDefault("pi", 0.9);
		this.fieldMatchingThreshold = (double) properties.getOrDefault("fieldMatchingThreshold", 0.9);

		// This value must be a boxed Integer for the same reason.
		this.minNumRecords = (int) properties.getOrDefault("minNumRecords", 10);
		this.distancesEstimator = (DistanceModule[]) properties.getOrDefault("distanceEstimator",
				null);
		log.info("Distance estimators - INIT: ");
		// init expects a non-null distanceEstimator array, because its length is read here.
		for (int i = 0; i < distancesEstimator.length; i++) {
			log.info(distancesEstimator[i].getClass());
		}
	}

	public String process(double[] weights) throws WarningException {
		log.info("DEBUG: Checkpoint");
		try {
			
			
			log.info("Initial weights");
			for (int i = 0; i < weights.length; i++) {
				log.info(String.valueOf(weights[i]));
			}
			
			log.info("Distance estimators - Process: ");
			for (int i = 0; i < distancesEstimator.length; i++) {
				log.info(distancesEstimator[i].getClass());
			}

			// Run EM
			this.estimator = new WeightEstimator(this.emEpsilon, this.emMi, this.emUi, this.fieldMatchingThreshold,
					weights.length, this.minNumRecords);
			
			// The estimator is sized by weights.length, and the loop below copies exactly that
			// many entries, so the rescaled results must hold at least weights.length values.
			double [] results = estimator.weightsTo0_100(estimator.runEMMethodAllToAll(this.resultSet_a, this.resultSet_b, this.distancesEstimator, this.pi));
			
			for (int i = 0; i < weights.length; i++) {
				weights[i] = results[i];
				log.info(i + "   "+ weights[i]);
			}

			// On success the result is passed back through the weights array, not the returned
			// string.
			return "";
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new WarningException("Error generating weights.", ex);
		}

	}
}
