package org.drareza.curl.framework.config.common;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The VariableConfig class is used for configuring a variable in a job.
 */
@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class VariableConfig {
    
    private String name;
    private ModuleConfig module;
    /**
     * A boxed Double, so a variable can have no weight. Under NON_NULL a null weight is left out
     * of the JSON entirely.
     */
    private Double weight;

    
    public VariableConfig() {
    }
    
    /**
     * Leaves weight null, so the serialized variable has no weight key.
     */
    public VariableConfig(String name, ModuleConfig moduleConfig) {
        this.name = name;
        this.module = moduleConfig;
        this.weight = null;
    }
    
    public VariableConfig(String name, ModuleConfig moduleConfig, Double weight) {
        this.name = name;
        this.module = moduleConfig;
        this.weight = weight;
    }

    
    
    @Override
    public String toString() {
        return "VariableConfig(name=" + this.getName() + ", module=" + this.getModule() + ", weight=" + this.getWeight() + ")";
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
     * @return the module
     */
    public ModuleConfig getModule() {
        return module;
    }
    
    /**
     * @param module the module to set
     */
    public void setModule(ModuleConfig module) {
        this.module = module;
    }
    
    
    /**
     * @return the weight
     */
    public Double getWeight() {
        return weight;
    }
    
    /**
     * @param weight the weight to set
     */
    public void setWeight(Double weight) {
        this.weight = weight;
    }
    
}
