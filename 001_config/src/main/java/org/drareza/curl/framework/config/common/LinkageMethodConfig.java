package org.drareza.curl.framework.config.common;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The LinkageMethodConfig class is used for configuring a Linkage Method.
 */
@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class LinkageMethodConfig {
    /**
     * NON_NULL means modules and variable arrays that are not set are absent from the JSON rather
     * than written as null.
     */
    private LinkageMethodType type;
    private String blockingVariable;
    private ModuleConfig matchScoreModule;
    private ModuleConfig matchTypeModule;
    private ModuleConfig missingTreatmentModule;
    private ModuleConfig weightOptimizationModule;
    private VariableConfig[] primaryVariables;
    private VariableConfig[] secondaryVariables;

    
    
    public LinkageMethodConfig() {
    }
    
    /**
     * Leaves all modules and both variable arrays null.
     */
    public LinkageMethodConfig(LinkageMethodType type, String blockingVariable) {
        this.type = type;
        this.blockingVariable = blockingVariable;
    }
    
    
    /**
     * @return the type
     */
    public LinkageMethodType getType() {
        return type;
    }
    
    /**
     * @param type the type to set
     */
    public void setType(LinkageMethodType type) {
        this.type = type;
    }
    
    
    
    /**
     * @return the blockingVariable
     */
    public String getBlockingVariable() {
        // Jackson serializes through this getter, so a null blocking variable is written as ""
        // instead of being omitted. After a write and read it comes back as "", not null.
        return this.blockingVariable != null ? this.blockingVariable : "";
    }

    /**
     * @param blockingVariable the blockingVariable to set
     */
    public void setBlockingVariable(String blockingVariable) {
        this.blockingVariable = blockingVariable;
    }
    

    /**
     * @return the matchScoreModule
     */
    public ModuleConfig getMatchScoreModule() {
        return matchScoreModule;
    }
    
    /**
     * @param matchScoreModule the matchScoreModule to set
     */
    public void setMatchScoreModule(ModuleConfig matchScoreModule) {
        this.matchScoreModule = matchScoreModule;
    }
    
    
    /**
     * @return the matchTypeModule
     */
    public ModuleConfig getMatchTypeModule() {
        return matchTypeModule;
    }
    
    /**
     * @param matchTypeModule the matchTypeModule to set
     */
    public void setMatchTypeModule(ModuleConfig matchTypeModule) {
        this.matchTypeModule = matchTypeModule;
    }
    
    
    /**
     * @return the missingTreatmentModule
     */
    public ModuleConfig getMissingTreatmentModule() {
        return missingTreatmentModule;
    }
    
    /**
     * @param missingTreatmentModule the missingTreatmentModule to set
     */
    public void setMissingTreatmentModule(ModuleConfig missingTreatmentModule) {
        this.missingTreatmentModule = missingTreatmentModule;
    }
    
    
    /**
     * @return the weightOptimizationModule
     */
    public ModuleConfig getWeightOptimizationModule() {
        return weightOptimizationModule;
    }
    
    /**
     * @param weightOptimizationModule the weightOptimizationModule to set
     */
    public void setWeightOptimizationModule(ModuleConfig weightOptimizationModule) {
        this.weightOptimizationModule = weightOptimizationModule;
    }
    
    
    /**
     * @return the primaryVariables
     */
    public VariableConfig[] getPrimaryVariables() {
        // Returns the stored array itself, so changes made by the caller alter this config.
        return primaryVariables;
    }
    
    /**
     * @param primaryVariables the primaryVariables to set
     */
    public void setPrimaryVariables(VariableConfig[] primaryVariables) {
        this.primaryVariables = primaryVariables;
    }
    

    /**
     * @return the secondaryVariables
     */
    public VariableConfig[] getSecondaryVariables() {
        return secondaryVariables;
    }
    
    /**
     * @param secondaryVariables the secondaryVariables to set
     */
    public void setSecondaryVariables(VariableConfig[] secondaryVariables) {
        this.secondaryVariables = secondaryVariables;
    }


    
    /**
     * Jackson writes constants by name. Renaming one makes existing files unreadable.
     */
    public static enum LinkageMethodType { DETERMINISTIC, PROBABILISTIC };
    

}
