package org.drareza.curl.module.extractor;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.AddressExtractor;
import org.drareza.curl.module.common.NormaliserSplitter;

public class StateExtractor extends AddressExtractor {

	public String process(String inState) throws WarningException {

		try {

			// Null, empty or whitespace-only input gives an empty string without parsing.
			if (StringUtils.isBlank(inState)) {
				return "";
			}
			if (multipleValues) {
				// Cleared so that splitter call-backs take the single-value branch.
				multipleValues = false;
				String res = NormaliserSplitter.process(inState, this, splitter);
				multipleValues = true;
				return res;
			} else {
				// States get no common-name filtering.
				return super.getStateName(inState);
			}
		} catch (Exception e) {
			throw new WarningException(String.format("Cannot extract state"), e);
		}
	}

}
