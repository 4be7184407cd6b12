package org.drareza.curl.module.normalization;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.NormaliserSplitter;

public class EmailNormalizer extends AbstractModule implements SingleValueModule {

	@Override
	public String process(String inEmail) throws WarningException, ErrorException {
		
		try {
			if (StringUtils.isBlank(inEmail)) {
				return "";
			}
	
			if(multipleValues) {
				// disable the multiple value check (to stop recursive call)
				multipleValues = false;
				String str = NormaliserSplitter.process(inEmail,this, splitter);
				// enable the multiple value check (value of the member variable might change during process)
				multipleValues = true;
				return str;
			}
	
			inEmail = inEmail.replaceAll("[^A-Za-z@.\\-0-9]", "");
			
			inEmail = inEmail.toUpperCase();
			
			return inEmail;
		}
		catch (Exception e) {
			// Any failure, including one from the splitter, surfaces as ErrorException.
			throw new ErrorException(String.format("There is in an exception in the Email normalizer"), e);
		}
	}

}
