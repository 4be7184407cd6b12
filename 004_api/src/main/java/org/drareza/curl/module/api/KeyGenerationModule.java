package org.drareza.curl.module.api;

import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * Provide keys
 */
public interface KeyGenerationModule extends Module {

    /**
     * Calculate the keys.
     * @return The generated keys
     * @throws ErrorException If an error occurred
     * @throws WarningException If a warning occurred
     */
    byte[][] process() throws ErrorException, WarningException;
}
