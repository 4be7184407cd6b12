/*
 * Maps a free-text sex or gender value to F, M or O, or to an empty string when nothing matches;
 * multi-valued input is passed to NormaliserSplitter instead.
 */
package org.drareza.curl.module.normalization;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.common.NormaliserSplitter;

public class GenderNormalizer extends AbstractModule implements SingleValueModule {
	
	@Override
	public String process(String inSex) throws ErrorException {
		
		try {
			if (StringUtils.isBlank(inSex)) {
				return "";
			}
	
			if(multipleValues) {
				// disable the multiple value check (to stop recursive call)
				multipleValues=false;
				String str=NormaliserSplitter.process(inSex,this,splitter);
				// enable the multiple value check (value of the member variable might change during process)
				multipleValues=true;
				return str;
			}
	
			// The F test must come first: 'FEMALE' also contains 'MALE', so checking for M first
			// would label it M. The digits 0 and 1 map to F and M.
			if (inSex.toUpperCase().contains("F") || inSex.contains("0")) {
				return "F";
			} else if (inSex.toUpperCase().contains("MALE") || inSex.contains("1") || inSex.equalsIgnoreCase("M")) {
				return "M";
			} else if (inSex.toUpperCase().contains("OTHER") || inSex.toUpperCase().contains("O")) {
				return "O";
			}
	
			return "";
		}
		catch (Exception e) {
			throw new ErrorException(String.format("There is an error an error in no"), e);	
		}
	}

}
