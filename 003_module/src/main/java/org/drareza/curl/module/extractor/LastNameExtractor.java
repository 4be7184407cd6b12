package org.drareza.curl.module.extractor;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.NameExtractor;
import org.drareza.curl.module.common.NameHelper;
import org.drareza.curl.module.common.NormaliserSplitter;

/**
 * Extractor of last names
 *
 */
public class LastNameExtractor extends AbstractModule implements SingleValueModule {

	@Override
	public void init(HashMap<String, Object> config) throws ErrorException {
		super.init(config);
		// Assigned after super.init, so the common-name check below reads this file.
		this.commonResourceFileName = "/commonLastName.txt";
	}

	/**
	 * Gets only the last name of a full name.
	 *
	 * @param inFullName
	 * @return
	 * @throws WarningException
	 */
	public String process(String inFullName) throws ErrorException,
			WarningException {
		try {
			if (StringUtils.isBlank(inFullName)) {
				return "";
			}
			if (multipleValues) {
				// Cleared so that calls back through the splitter handle each part singly. It is
				// set again after the split.
				multipleValues = false;
				String res = NormaliserSplitter.process(inFullName, this, splitter);
				multipleValues = true;
				return res;
			} else {
				inFullName = new NameExtractor(inFullName).getLastName();
				// With rmCommon on, a last name found in the common list is blanked to an empty
				// string.
				if (rmCommon
						&& NameHelper.containsCommonName(inFullName,
								this.commonResourceFileName)) {
					return "";
				} else {
					return inFullName;
				}
			}
		} catch (Exception e) {
			// Any failure, including one from the parser, reaches callers only as a
			// WarningException.
			throw new WarningException(
					String.format("Cannot get extract last name"), e);
		}
	}
}
