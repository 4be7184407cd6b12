package org.drareza.curl.framework.config.common;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Arrays;

/**
 * The ModuleConfig class is used for configuring a module: the class to load, the properties it is
 * initialized with and the parameters it processes.
 */
@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class ModuleConfig {
    /**
     * Both arrays start empty, so a module written without properties or parameters has none.
     */
    private String className;
    private PropertyConfig[] properties = new PropertyConfig[0];
    private ParameterConfig[] parameters = new ParameterConfig[0];

    
    public ModuleConfig() {
    }


    @Override
    public String toString() {
        return "ModuleConfig(className=" + this.getClassName() + ", properties=" + Arrays.deepToString(this.getProperties()) + ", parameters=" + Arrays.deepToString(this.getParameters()) + ")";
    }

    
    /**
     * @return the className
     */
    public String getClassName() {
        return className;
    }

    /**
     * @param className the className to set
     */
    public void setClassName(String className) {
        this.className = className;
    }


    /**
     * @return the properties
     */
    public PropertyConfig[] getProperties() {
        return properties;
    }

    /**
     * @param properties the properties to set
     */
    public void setProperties(PropertyConfig[] properties) {
        this.properties = properties;
    }


    /**
     * @return the parameters
     */
    public ParameterConfig[] getParameters() {
        return parameters;
    }

    /**
     * @param parameters the parameters to set
     */
    public void setParameters(ParameterConfig[] parameters) {
        this.parameters = parameters;
    }
}
