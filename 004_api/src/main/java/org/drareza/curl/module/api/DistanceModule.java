package org.drareza.curl.module.api;

import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * Calculate the distance between 2 values
 */
public interface DistanceModule extends Module {

    /**
     * Compute the distance between 2 values
     * @param value1 A potential value
     * @param value2 A potential value
     * @return A distance
     * @throws ErrorException If an error occured
     * @throws WarningException If a warning occurred
     */
    double process(final Object value1, final Object value2) throws ErrorException, WarningException;
}
