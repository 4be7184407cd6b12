/*
 * Splits match scores into match and non-match at one threshold, which init reads from the
 * threshold property; the value may be any object whose string form parses as a double.
 */
package org.drareza.curl.module.matchtype;

import java.util.HashMap;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.MatchType;
import org.drareza.curl.module.api.MatchTypeModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

public class TwoClassMatchType extends AbstractModule implements MatchTypeModule {
	
	private double threshold = 0.0;
	
	@Override
	public void init(HashMap<String, Object> properties) throws ErrorException {
		super.init(properties);
		//Load the threshold value from the properties
		this.threshold = Double.parseDouble(properties.get("threshold").toString());
	}
	
	@Override
	public MatchType process(double matchScore) throws WarningException {
		// A score equal to the threshold counts as MATCH, and NaN falls to NON_MATCH.
		if(matchScore >= this.threshold) {
			return MatchType.MATCH;
		} else {
			return MatchType.NON_MATCH;
		}
	}
}
