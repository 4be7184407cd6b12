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
     * @param distances The distances of the variables
     * @param weights The weights of the variables
     * @throws ErrorException If an error occured
     * @throws WarningException If a warning occurred
     */
    void process(final double[] distances, final double[] weights) throws ErrorException, WarningException;
}
