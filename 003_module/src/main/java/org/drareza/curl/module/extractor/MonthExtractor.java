package org.drareza.curl.module.extractor;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.DateExtractor;
import org.drareza.curl.module.common.NormaliserSplitter;

public class MonthExtractor extends DateExtractor {

	public String process(String inMonth) throws WarningException {

		try {
			if (StringUtils.isBlank(inMonth)) {
				return "";
			}
			if (multipleValues) {
				// Cleared so that calls back through the splitter take the single-value branch for
				// each part. It is restored afterwards.
				multipleValues = false;
				String res = NormaliserSplitter.process(inMonth, this, splitter);
				multipleValues = true;
				return res;
			} else {
				super.process(inMonth);
				// Pads to two digits, so "3" becomes "03". Longer values pass through unchanged.
				return (StringUtils.leftPad(super.getMonth(), 2, "0"));
			}
		} catch (Exception e) {
			throw new WarningException(String.format("Cannot extract Month"), e);
		}
	}
}
