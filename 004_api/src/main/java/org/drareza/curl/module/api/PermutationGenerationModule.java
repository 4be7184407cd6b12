package org.drareza.curl.module.api;

import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * Provides permutations
 *
 */
public interface PermutationGenerationModule extends Module {

    /**
     * Calculate the permutations.
     *
     * @return The permutations
     * @throws ErrorException If an error occured
     * @throws WarningException If a warning occurred
     */
    Short[][] process() throws ErrorException, WarningException;
}
