package org.drareza.curl.module.extractor;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.NameExtractor;
import org.drareza.curl.module.common.NormaliserSplitter;

/**
 * Extractor of name prefixes
 *
 */

public class PrefixExtractor extends AbstractModule implements SingleValueModule {

	/**
	 *  Gets only the name prefix of a full name.
	 * 
	 * @param inFullName
	 * @return
	 * @throws WarningException
	 */
	public String process(String inFullName) throws ErrorException,
			WarningException {
		try {
			// Null, empty and whitespace-only input all give an empty string without parsing.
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
				// Prefixes are never checked against a common-name list.
				return new NameExtractor(inFullName).getTitlesBefore();
			}
		} catch (Exception e) {
			throw new WarningException(
					String.format("Cannot get extract prefix"), e);
		}
	}
}
