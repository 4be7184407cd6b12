package org.drareza.curl.module.api;

import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * Module that manages missing data
 *
 */
public interface MissingModule extends Module {

    /**
     * Process the original data
     *
     * @param originalData The original list of double values
     * @param ignored A second list of double values
     * @throws ErrorException If an error occured
     * @throws WarningException If a warning occurred
     */
    void process(final double[] originalData, final double[] ignored) throws ErrorException, WarningException;
}
