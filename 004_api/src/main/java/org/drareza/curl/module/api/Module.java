package org.drareza.curl.module.api;

import java.util.HashMap;

import org.drareza.curl.module.api.exception.ErrorException;

/**
 * A module in Curl
 *
 */
public interface Module {

    /**
     * Initialize the module
     * @param properties The module properties
     * @throws ErrorException If an error occured
     */
    void init(HashMap<String, Object> properties) throws ErrorException;
}
