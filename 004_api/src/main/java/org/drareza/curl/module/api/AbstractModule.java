package org.drareza.curl.module.api;

import java.util.HashMap;

import org.drareza.curl.module.api.exception.ErrorException;

/**
 * Base implementation of a module holding the settings shared by modules.
 *
 */
public class AbstractModule implements Module {

    /** The file name of the common resource.
     */
    protected String commonResourceFileName = "common";

    /**
     * Whether common words should be removed.
     */
    protected boolean rmCommon = true;

    /**
     * Separator between the values of a multi-valued field.
     */
    protected String splitter = "#$#";

    /**
     * Whether a field may hold multiple values.
     */
    protected boolean multipleValues = false;

    protected HashMap<String, Object> properties;

    @Override
    public void init(HashMap<String, Object> properties) throws ErrorException {
        // A null map leaves every field at its default and leaves properties null.
        if (properties != null) {
            this.properties = new HashMap<>(properties);

            // A key that is present but mapped to null gives null, which fails on unboxing; a
            // value of another type throws ClassCastException.
            rmCommon      = (Boolean) properties.getOrDefault("rmCommon", true);
            multipleValues = (Boolean) properties.getOrDefault("multipleValues", false);
            splitter = (String) properties.getOrDefault("splitter", "#$#");
        }
    }
}
