package org.drareza.curl.module.extractor;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.AddressExtractor;
import org.drareza.curl.module.common.NameHelper;
import org.drareza.curl.module.common.NormaliserSplitter;

public class CityExtractor extends AddressExtractor {

	@Override
	public void init(HashMap<String, Object> config) throws ErrorException {
		super.init(config);
		// Assigned after super.init, so the common-name check below reads this file.
		this.commonResourceFileName = "/commonCity.txt";
	}

	public String process(String inCity) throws WarningException {

		try {
			if (StringUtils.isBlank(inCity)) {
				return "";
			}
			if (multipleValues) {
				// Cleared so that any call back into process from the splitter handles each part
				// as a single value. It is set again once the result is built.
				multipleValues = false;
				String res = NormaliserSplitter.process(inCity, this, splitter);
				multipleValues = true;
				return res;
			} else {
				inCity = super.getCityName(inCity);
				// With rmCommon on, a city found in the common list becomes an empty string, not
				// null.
				if (rmCommon
						&& NameHelper.containsCommonName(inCity,
								this.commonResourceFileName)) {
					return "";
				} else {
					return inCity;
				}
			}
		} catch (Exception e) {
			throw new WarningException(String.format("Cannot extract City"), e);
		}
	}

}
