package org.drareza.curl.module.extractor;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * Basic extractor that extract the number from an address
 *
 */

public class TempStreetNumberExtractor extends AbstractModule implements SingleValueModule  {

	private String street;
	private String zip;
	private String city;
	private String state;

	@Override
	public String process(String inAddress) throws WarningException {
		// Null input throws NullPointerException. Otherwise this returns the text before the first
		// space, so " 12 Main St" gives "12".
		return inAddress.trim().split(" ")[0];
	}
}
