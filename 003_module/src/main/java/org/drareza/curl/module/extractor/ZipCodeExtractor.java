package org.drareza.curl.module.extractor;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.AddressExtractor;
import org.drareza.curl.module.common.NameHelper;
import org.drareza.curl.module.common.NormaliserSplitter;

public class ZipCodeExtractor extends AddressExtractor {

	@Override
	public void init(HashMap<String, Object> config) throws ErrorException {
		super.init(config);
		// Assigned after super.init, so the common-code check below reads this file.
		this.commonResourceFileName = "/commonZipCode.txt";
	}

	public String process(String inZipCode) throws WarningException {

		try {
			if (StringUtils.isBlank(inZipCode)) {
				return "";
			}
			if (multipleValues) {
				// Cleared so that calls back through the splitter handle each part singly. It is
				// set again after the split.
				multipleValues = false;
				String res = NormaliserSplitter.process(inZipCode, this, splitter);
				multipleValues = true;
				return res;
			} else {
				// Call to AddressExtractor
				AddressExtractor addextractor = new AddressExtractor();
				// Parsing uses a new AddressExtractor that never passes through init. With
				// rmCommon on, a listed code becomes an empty string.
				inZipCode = addextractor.getZipCode(inZipCode);
				if (rmCommon
						&& NameHelper.containsCommonName(inZipCode,
								this.commonResourceFileName)) {
					
					return "";
				} else {
					return inZipCode;
				}
			}
		} catch (Exception e) {
			throw new WarningException(
					String.format("Cannot extract ZipCode"), e);
		}
	}
}
