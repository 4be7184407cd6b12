package org.drareza.curl.module.extractor;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.DateExtractor;
import org.drareza.curl.module.common.NormaliserSplitter;

public class DayExtractor extends DateExtractor {

	public String process(String inDate) throws WarningException {

		try {
			if (StringUtils.isBlank(inDate)) {
				return "";
			}
			if (multipleValues) {
				// Cleared so that calls back through the splitter take the single-value branch for
				// each part. It is restored afterwards.
				multipleValues = false;
				String res = NormaliserSplitter.process(inDate, this, splitter);
				multipleValues = true;
				return res;
			} else {
				super.process(inDate);
				// Pads to two digits, so "7" becomes "07". Longer values pass through unchanged.
				return (StringUtils.leftPad(super.getDay(), 2, "0"));
			}
		} catch (Exception e) {
			throw new WarningException(String.format("Cannot extract Day"), e);
		}

	}

}
