/*
 * Sorts a match score into match, probable match or non-match using two thresholds, which init
 * reads from the thresholdUp and thresholdDown properties; both properties must be present.
 */
package org.drareza.curl.module.matchtype;

import java.util.HashMap;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.MatchType;
import org.drareza.curl.module.api.MatchTypeModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

public class ThreeClassMatchType extends AbstractModule implements MatchTypeModule {
	
	private double thresholdUp = 0.0;
	private double thresholdDown = 0.0;
	
	@Override
	public void init(HashMap<String, Object> properties) throws ErrorException {
		super.init(properties);
		//Load the thresholds from the properties
		this.thresholdUp = Double.parseDouble(properties.get("thresholdUp").toString());
		this.thresholdDown = Double.parseDouble(properties.get("thresholdDown").toString());
	}
	
	@Override
	public MatchType process(double matchScore) throws WarningException {
		// With up 80 and down 60, a score of 85 is MATCH, 70 is PROBABLE_MATCH and 59.9 is
		// NON_MATCH; a NaN score fails both tests and is NON_MATCH.
		if(matchScore >= this.thresholdUp) {
			return MatchType.MATCH;
		} else if(matchScore >= this.thresholdDown && matchScore < this.thresholdUp) {
			return MatchType.PROBABLE_MATCH;
		} else {
			return MatchType.NON_MATCH;
		}
	}
}
