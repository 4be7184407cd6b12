package org.drareza.curl.site.workflow;

import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.framework.config.common.ModuleConfig;
import org.drareza.curl.site.config.site.VariableConfig;
import org.drareza.curl.site.workflow.steps.WorkflowStep;

/**
 * The WorkflowVariable constructor instantiates a parameterized version of a variable specified in the
 * site configuration file for use in the site workflow. This will instantiate an instance of the
 * WorkflowVariable object for the specified variable and will instantiate an instance of each WorkflowModule
 * object configured to be applied to the variable. The instantiated WorkflowModules are initialized with
 * their configured properties and parameters.<br><br>
 *
 * The process method coordinates the application of the variable's workflow modules to produce the
 * final variable value. During the process, values of the workflow step may be referenced by
 * WorkflowModule parameters.<br><br>
 *
 */

public class WorkflowVariable {

  private String name;
  private Object value;

  protected WorkflowStep workflowStep;

  /**
   * Modules run in configuration order against the step's current values, so each module sees the
   * result the previous one wrote.
   */
  private WorkflowModule modules[];

  // constructor for variable retrieves static properties of the variable from the site configuration file,
  // namely variable name, and uses this information to instantiate WorkflowModule objects initialized with
  // configured properties and parameter values.
  public WorkflowVariable(VariableConfig variable, WorkflowStep workflowStep) throws ErrorException {
    // reference to workflow step needed to get/set values for parameters and variable being processed
    this.workflowStep = workflowStep;
    // workflowStep is assigned above, before the modules are built, because the WorkflowModule
    // constructor reads its uuid to load key groups.
    this.name = variable.getName();

    // instantiate and configure modules
    ModuleConfig moduleConfigs[] = variable.getModules();
    this.modules = new WorkflowModule[moduleConfigs.length];
    for (int i = 0; i < moduleConfigs.length; i++) {
      // Each module holds this variable and writes its result back through setValue.
      modules[i] = new WorkflowModule(moduleConfigs[i], this);
    }
  }

  // this method coordinates the collection of parameter values, the parameter value substitution,
  // and execution of methods on the module needed to process the variable value
  public void process() throws ErrorException, WarningException {
    // initialize the variable's value from its source value
    workflowStep.setValue(name, getValue(name, "sourceValue"));

    // apply workflow modules in order
    for (WorkflowModule module : modules) {
      // The value is first seeded from its "sourceValue". A WarningException stops the remaining
      // modules for this variable, after the failing module has set the value to null.
      module.process();
    }
  }

  // this method returns the value of the given type for the specified variable
  // for the record being processed. It is used to populate a parameter value.
  public String getValue(String name, String type) {
    // get value of the given type for the specified variable
    return workflowStep.getValue(name, type);
  }

  // this method sets the value of this variable for the record being processed.
  public void setValue(String value) {
    // set value of this variable
    workflowStep.setValue(name, value);
  }

  @Override
  public String toString() {
    // Returns only the name; per-record values are held by the step, not here.
    return getName();
  }

  // ---------------------------------------------------------
  // ---------------------- GETS / SETS ----------------------
  // ---------------------------------------------------------

  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }

}
