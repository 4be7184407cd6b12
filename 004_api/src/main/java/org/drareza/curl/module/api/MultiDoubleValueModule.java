package org.drareza.curl.module.api;

import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * Reduces an array of double values to one string result.
 */
public interface MultiDoubleValueModule extends Module {
    /**
     *
     * @param values A list of double values
     * @return A string of values
     * @throws ErrorException If an error occurred
     * @throws WarningException If a warning occurred
     */
    String process(double[] values) throws ErrorException, WarningException;
}
