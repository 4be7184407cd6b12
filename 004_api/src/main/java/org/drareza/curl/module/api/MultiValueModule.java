package org.drareza.curl.module.api;

import java.util.HashMap;

import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * Reduces a map of string key-value pairs to one string result.
 */
public interface MultiValueModule extends Module {

    /**
     *
     * @param originalValues A map of key-values pairs
     * @return A string of values
     * @throws ErrorException If an error occured
     * @throws WarningException If a warning occurred
     */
    String process(HashMap<String, String> originalValues) throws ErrorException, WarningException;
}
