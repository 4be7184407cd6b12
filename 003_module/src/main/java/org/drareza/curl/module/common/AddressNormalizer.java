/*
 * Normalises one address value by creating a new AddressExtractor for each call, and turns any
 * failure it raises into a WarningException without the cause.
 */
package org.drareza.curl.module.common;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.WarningException;

public class AddressNormalizer extends AbstractModule implements SingleValueModule {

	@Override
	public String process(String value) throws WarningException {
		try {
			// A fresh extractor per call carries no parsed fields over from earlier values.
			AddressExtractor addressExtractor = new AddressExtractor();
			return addressExtractor.process(value);
		}
		catch (Exception e) {
			throw new WarningException(String.format("The address was not in the correct format."));
		}
	}
}
