package org.drareza.curl.framework.config.common;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The ParameterConfig class is used for configuring a parameter that a module processes.
 */
@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class ParameterConfig {
    private String name;
    private String value;
    private String type;

    
    public ParameterConfig() {
    }


    @Override
    public String toString() {
        return "ParameterConfig(name=" + this.getName() + ", value=" + this.getValue() + ", type=" + this.getType() + ")";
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
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }


    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }
}
