package org.drareza.curl.framework.config.common;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Arrays;

/**
 * The KeyConfig class is used for holding a named group of keys in a key file.
 */
@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class KeyConfig {
    /**
     * Each value is a key encoded in Base64.
     */
    private String name;
    private String[] values;

    
    public KeyConfig() {
    }

    /**
     * Leaves values null, so the serialized key has no values until they are generated.
     */
    public KeyConfig(String name) {
        this.name = name;
    }


    @Override
    public String toString() {
        return "KeyConfig(name=" + this.getName() + ", values=" + Arrays.toString(this.getValues()) + ")";
    }


    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * @return the values
     */
    public String[] getValues() {
        return values;
    }

    /**
     * @param values the values to set
     */
    public void setValues(String[] values) {
        this.values = values;
    }
}
