package org.drareza.curl.framework.config.common;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The ApplicationConfig class is used for describing the application that wrote a configuration file.
 */
@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class ApplicationConfig {
    private String name;
    private String version;

    
    public ApplicationConfig() {
    }


    @Override
    public String toString() {
        return "ApplicationConfig(name=" + this.getName() + ", version=" + this.getVersion() + ")";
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
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }
}
