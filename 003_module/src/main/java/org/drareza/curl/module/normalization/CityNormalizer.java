/*
 * Reduces a city value to uppercase letters only, after stripping a trailing state. process either
 * hands multi-valued input to NormaliserSplitter or tokenises the string, drops a trailing one- or
 * two-token state that AddressHelper recognises, joins the remaining tokens and can blank names
 * listed in the common-city resource. init must run before process so that the resource name is
 * set.
 */
package org.drareza.curl.module.normalization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.AddressHelper;
import org.drareza.curl.module.common.NameHelper;
import org.drareza.curl.module.common.NormaliserSplitter;

public class CityNormalizer extends AbstractModule implements SingleValueModule {

	/**
	 * Declared here, so it hides the inherited field of the same name; init sets this copy and
	 * process reads it.
	 */
	protected String commonResourceFileName;
	
	@Override
	public void init(HashMap<String, Object> properties) throws ErrorException {
		super.init(properties);
		this.commonResourceFileName = "/commonCity.txt";
	}
	
	@Override
	public String process(String inCity) throws WarningException, ErrorException {
		
		try{
			
			if (StringUtils.isBlank(inCity)) {
				return "";
			}
	
			if(multipleValues) {
				// disable the multiple value check (to stop recursive call)
				multipleValues=false;
				String str=NormaliserSplitter.process(inCity,this,splitter);
				// enable the multiple value check (value of the member variable might change during process)
				multipleValues=true;
				return str;
			}
	
			// Splits on runs of whitespace and the characters ( , | ; # ), so 'Salt Lake City, UT'
			// gives the tokens Salt, Lake, City and UT.
			ArrayList<String> parts = new ArrayList<String>(Arrays.asList(inCity.split("[(,|;|#)\\s]+")));
			
			boolean removedState = false;
			
			if(parts.size() > 1) {
				// The two-token check runs first so that a two-word state is removed whole; its
				// tokens are joined and reduced to uppercase letters before the lookup.
				String st = parts.get(parts.size() - 2) + parts.get(parts.size() - 1);
				st = st.replaceAll("[^A-Za-z]", "").toUpperCase();
				if (!StringUtils.isBlank(AddressHelper.getStateCode(st))) {
					removedState = true;
					parts.remove(parts.size() - 1);
					parts.remove(parts.size() - 1);
				}
			}			
			
			if(parts.size() > 0 && false == removedState) {
				String st = parts.get(parts.size() - 1);
				st = st.replaceAll("[^A-Za-z]", "").toUpperCase();
				if (!StringUtils.isBlank(AddressHelper.getStateCode(st))) {
					parts.remove(parts.size() - 1);
				}
			}
			// Tokens are joined with no separator, so 'Salt Lake City' becomes 'SaltLakeCity'.
			inCity = String.join("", parts);	
			
			if(rmCommon && NameHelper.containsCommonName(inCity,this.commonResourceFileName)) {
				return "";
			}
					
			return inCity.replaceAll("[^A-Za-z]", "").toUpperCase();
			
		}
		catch (ErrorException e)
		{
			throw new ErrorException(String.format("There is in error exception in the City normalizer"), e);
		}
		
	}

}
