/*
 * Fills in missing field distances in place: a negative distance marks a field as missing, and
 * process overwrites it with the fixedDistance value read during init, leaving the weights
 * untouched.
 */
package org.drareza.curl.module.missingtreatment;

import java.util.HashMap;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.MissingModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

public class FixedValueMissingTreatment extends AbstractModule implements MissingModule {
	private double fixedDistance =0.0; 
	
	@Override
	public void init(HashMap<String, Object> properties) throws ErrorException {
		super.init(properties);
		//Load the fixed distance from the properties
		this.fixedDistance = Double.parseDouble(properties.get("fixedDistance").toString());
	}
	@Override
	public void process(double[] distances, double[] weights) throws ErrorException, WarningException {

		for (int i=0;i<distances.length;i++) { 
		    // Example with fixedDistance 50: distances 90, -1, 0 become 90, 50, 0; zero is kept
		    // because only values below zero count as missing.
		    if (distances[i] < 0){
           	         // Replace missing value by the fixed distance
		        distances[i] = fixedDistance;
				}
		}

	}

}
