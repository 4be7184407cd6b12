/*
 * Test helper that builds a property map from alternating names and values and calls init on a
 * module, returning the same module for chaining.
 */
package org.drareza.curl.module;

import java.util.HashMap;

import org.drareza.curl.module.api.Module;
import org.drareza.curl.module.api.exception.ErrorException;

/** Initializes a module as the programs do: a property map, then init. */
final class Modules {

	static <T extends Module> T init(T module, Object... namesAndValues) throws ErrorException {
		HashMap<String, Object> properties = new HashMap<>();
		// Arguments are read in pairs, so an odd count fails on the missing value.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			properties.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		module.init(properties);
		return module;
	}

	/**
	 * Builds the string map of variable names to values that ConcatenateCustomizer takes.
	 */
	static HashMap<String, String> values(String... namesAndValues) {
		HashMap<String, String> values = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			values.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return values;
	}
}
