package org.drareza.curl.module.extractor;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.DateExtractor;
import org.drareza.curl.module.common.NormaliserSplitter;

public class YearExtractor extends DateExtractor {

	public String process(String inYear) throws WarningException {
		try {
			if (StringUtils.isBlank(inYear)) {
				return "";
			}
			if (multipleValues) {
				// Cleared so that splitter call-backs take the single-value branch for each part.
				multipleValues = false;
				String res = NormaliserSplitter
						.process(inYear, this, splitter);
				multipleValues = true;
				return res;
			} else {
				super.process(inYear);
				String yr = super.getYear();
				// Two and three digits are padded to four, so "98" becomes "0098" and "123"
				// becomes "0123". Other lengths pass through.
				if (yr.length() == 2)
					return "00" + yr;
				if (yr.length() == 3)
					return "0" + yr;
				else
					return yr;
			}
		} catch (Exception e) {
			// A null year fails at length() and surfaces here as a WarningException.
			throw new WarningException(String.format("Cannot extract year"), e);
		}
	}
}
