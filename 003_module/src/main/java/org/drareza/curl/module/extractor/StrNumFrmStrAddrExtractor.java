package org.drareza.curl.module.extractor;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.NameHelper;
import org.drareza.curl.module.common.NormaliserSplitter;
import org.drareza.curl.module.common.StreetAddressExtractor;

/**
 * Street numbers are parsed by a plain StreetAddressExtractor. This class adds splitting and the
 * common-number filter.
 */
public class StrNumFrmStrAddrExtractor extends StreetAddressExtractor {

	@Override
	public void init(HashMap<String, Object> config) throws ErrorException {
		super.init(config);
		// Assigned after super.init, so the common-number check below reads this file.
		this.commonResourceFileName = "/commonStreetNumber.txt";
	}

	public String process(String inStreetNumber) throws WarningException {

		try {
			if (StringUtils.isBlank(inStreetNumber)) {
				return "";
			}
			if (multipleValues) {
				// Cleared so that calls back through the splitter handle each part singly. It is
				// set again after the split.
				multipleValues = false;
				String res = NormaliserSplitter.process(inStreetNumber, this,
						splitter);
				multipleValues = true;
				return res;
			} else {
				// A new instance that never passes through init does the parsing. It does not see
				// this instance's config.
				StreetAddressExtractor addressextractor = new StreetAddressExtractor();
				inStreetNumber = addressextractor.getStreetNumber(inStreetNumber);
				if (rmCommon
						&& NameHelper.containsCommonName(inStreetNumber,
								this.commonResourceFileName)) {
					return "";
				} else {
					return inStreetNumber;
				}
			}
		} catch (Exception e) {
			throw new WarningException(
					String.format("Cannot extract street number"), e);
		}
	}

}
