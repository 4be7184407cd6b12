package org.drareza.curl.module.api;

import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * Turns one string value into another string value.
 */
public interface SingleValueModule extends Module {
    /**
     *
     * @param value The input value
     * @return The processed value
     * @throws ErrorException If an error occurred
     * @throws WarningException If a warning occurred
     */
    String process(String value) throws ErrorException, WarningException;
}
