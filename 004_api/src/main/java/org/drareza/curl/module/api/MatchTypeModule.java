package org.drareza.curl.module.api;

import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * Determine the type of match we get
 */
public interface MatchTypeModule extends Module {

    /**
     * @param score The score to classify
     * @return An enum of MatchType
     * @throws ErrorException If an error occurred
     * @throws WarningException If a warning occurred
     */
    MatchType process(double score) throws ErrorException, WarningException;
}
