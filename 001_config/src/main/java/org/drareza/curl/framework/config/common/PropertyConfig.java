package org.drareza.curl.framework.config.common;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The PropertyConfig class is used for configuring a property that a module is initialized with.
 */
@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class PropertyConfig {
    /**
     * The value keeps the type JSON gives it (Boolean, Integer, Double or String), because the
     * modules cast it to the type they expect.
     */
    private String name;
    private Object value;

    
    public PropertyConfig() {
    }


    @Override
    public String toString() {
        return "PropertyConfig(name=" + this.getName() + ", value=" + this.getValue() + ")";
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
     * @return the value
     */
    public Object getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(Object value) {
        this.value = value;
    }
}
