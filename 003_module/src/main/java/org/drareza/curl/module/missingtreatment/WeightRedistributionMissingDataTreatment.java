package org.drareza.curl.module.missingtreatment;

import java.util.ArrayList;
import java.util.HashMap;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.MissingModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * Adjusts weights in place for fields whose distance is negative, meaning missing; distances are
 * never changed.
 */
public class WeightRedistributionMissingDataTreatment extends AbstractModule implements MissingModule {

	private double missingThreshold;
	
	@Override
	public void init(HashMap<String, Object> properties) throws ErrorException {
		super.init(properties);
		// missingThreshold must be a Double object; an Integer value fails the cast.
		this.missingThreshold = (double)properties.getOrDefault("missingThreshold", 0.50);
	}
	
	@Override
	public void process(double[] distances, double[] weights) throws ErrorException, WarningException {
		int intLen = 0;
		double dblTempTotalWeights = 0.0;
          	ArrayList<Integer> currentMissingFields = new ArrayList<Integer>();
		intLen = distances.length;

		double[] currentWeights = new double[intLen];
		double dblTotalMissingWeight = 0.0;
		double dblTotalNoMissingWeight = 0.0;

		// Sum up the weights of the missing and the non-missing fields
		for (int i=0;i<intLen;i++) {
			if (distances[i] < 0) {
				dblTotalMissingWeight += weights[i];
			}else{
				dblTotalNoMissingWeight += weights[i];
			}
		}

		// The test is >=, so missing weight exactly equal to the threshold share also zeroes every
		// weight. With the default 0.50, missing 0.3 against present 0.7 is below 0.35 and is
		// redistributed.
		if (dblTotalMissingWeight >= (dblTotalNoMissingWeight * missingThreshold)) {
			// Set all the weights to 0 as missing data is more than the no-missing data
			for (int i=0;i<intLen;i++) {
				weights[i] = 0;
			}
		} else {
			// missing weights is less than the threshold, so now re-distribute the missing weight to the non-missing fields.
			for (int i=0;i<intLen;i++) {
				// Each missing field's weight is spread over the fields still present, in
				// proportion to their weights. For example, weights {0.5,0.3,0.2} with field 1
				// missing become {0.714,0,0.286}, and the total stays 1.0.
				if (distances[i] < 0 ) {
					
					// Copy the weights into the new array
					for (int j=0;j<intLen;j++) {
						currentWeights[j] = weights[j];
					}
					
					// Set the total weight to 0, and calculate the total weight left for the fields that are not missing
					dblTempTotalWeights = 0.0;						
					currentMissingFields.add(i);

					for (int j=0;j<intLen;j++) {
						if(!currentMissingFields.contains(j))
							dblTempTotalWeights += currentWeights[j];
					}
					
					// Distribute the missing weight proportionally among the remaining fields
					for (int j=0;j<intLen;j++) {						
						if(!currentMissingFields.contains(j))
							weights[j] = currentWeights[j] + (currentWeights[j] / dblTempTotalWeights) * currentWeights[i];
						else
							weights[j] = 0;
					}
				}
			}
		}
	}

}
