package org.drareza.curl.module.api;

import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * Calculate the score of 2 different list of double
 */
public interface MatchScoreModule extends Module {

    /**
     *
     * @param vector1 A list of double values
     * @param vector2 A list of double values
     * @return The score
     * @throws ErrorException If an error occurred
     * @throws WarningException If a warning occurred
     */
    double process(final double[] vector1, final double[] vector2) throws ErrorException, WarningException;
}
