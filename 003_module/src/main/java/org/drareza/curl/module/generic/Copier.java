/*
 * Passes a single value through unchanged: process returns its argument as is, so a null input
 * comes back as null.
 */
package org.drareza.curl.module.generic;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

public class Copier extends AbstractModule implements SingleValueModule {


	@Override
	 public String process(String s) throws ErrorException, WarningException {
		return s;
	 }

}
