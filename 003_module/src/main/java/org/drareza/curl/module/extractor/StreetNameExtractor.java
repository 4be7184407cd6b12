package org.drareza.curl.module.extractor;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.AddressExtractor;
import org.drareza.curl.module.common.NameHelper;
import org.drareza.curl.module.common.NormaliserSplitter;

/**
 * Generic extractor for street names
 *
 */
public class StreetNameExtractor extends AddressExtractor {

	@Override
	public void init(HashMap<String, Object> config) throws ErrorException {
		super.init(config);
		// Assigned after super.init, so the common-name check below reads this file.
		this.commonResourceFileName = "/commonStreetName.txt";
	}

	public String process(String inStreetName) throws WarningException {
		try {
			if (StringUtils.isBlank(inStreetName)) {
				return "";
			}
			if (multipleValues) {
				// Cleared so that calls back through the splitter handle each part singly. It is
				// set again after the split.
				multipleValues = false;
				String res = NormaliserSplitter.process(inStreetName, this,
						splitter);
				multipleValues = true;
				return res;
			} else {
				// A new AddressExtractor that never passes through init does the parsing. This
				// instance's config governs only the splitting and the filter.
				AddressExtractor addextractor = new AddressExtractor();
				inStreetName = addextractor.getStreetName(inStreetName);
				if (rmCommon
						&& NameHelper.containsCommonName(inStreetName,
								this.commonResourceFileName)) {
					return "";
				} else {
					return inStreetName;
				}
			}
		} catch (Exception e) {
			throw new WarningException(
					String.format("Cannot extract street name"), e);
		}

	}

}
