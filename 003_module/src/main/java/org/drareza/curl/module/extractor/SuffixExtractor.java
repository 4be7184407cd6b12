package org.drareza.curl.module.extractor;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.NameExtractor;
import org.drareza.curl.module.common.NormaliserSplitter;

/**
 * This extractor gets the suffixes of a full name
 *
 */
public class SuffixExtractor extends AbstractModule implements SingleValueModule {

	public String process(String inFullName) throws ErrorException,
			WarningException {

		try {
			// Null, empty and whitespace-only input all give an empty string.
			if (StringUtils.isBlank(inFullName)) {
				return "";
			}
			if (multipleValues) {
				// Cleared so that calls back through the splitter handle each part singly. It is
				// restored afterwards.
				multipleValues = false;
				String res = NormaliserSplitter.process(inFullName, this, splitter);
				multipleValues = true;
				return res;
			} else {
				// Call to NameExtractor
				// Suffixes are returned as parsed, with no common-name check.
				return new NameExtractor(inFullName).getTitlesAfter();
			}
		} catch (Exception e) {
			throw new WarningException(
					String.format("Cannot get extract suffix"), e);
		}
	}

}
