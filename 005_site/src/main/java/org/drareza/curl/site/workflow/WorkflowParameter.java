package org.drareza.curl.site.workflow;

import org.drareza.curl.framework.config.common.ParameterConfig;

/**
 * For a variable being processed through the site workflow, an instance of the WorkflowParameter object
 * is created for each parameter of that variable's modules. The WorkflowParameter constructor retrieves
 * the parameter's static properties, which includes the specified parameter type, from the site configuration
 * file.<br><br>
 *
 * The getValue method will return the static value of the parameter specified in the site configuration file
 * or, when the parameter type ends with "Value", the value of that type for the workflow variable whose name
 * matches the configured parameter value for the current record.<br><br>
 *
 */
public class WorkflowParameter {

  private String name;
  /**
   * Holds either the literal value or, for types ending in "Value", the name of the variable to
   * look up.
   */
  private String value;
  private String type;

  private WorkflowVariable variable;

  // constructor for parameter retrieves static properties of the parameter from the site configuration file,
  // namely variable name, value, and type, and stores them
  public WorkflowParameter(ParameterConfig parameter, WorkflowVariable variable) {
    // load parameter properties
    this.name = parameter.getName();
    this.value = parameter.getValue();
    this.type = parameter.getType();
    this.variable = variable;
  }

  // this method collects the most recent value for the specified parameter. The source value for the parameter
  // may be from the workflow variable previously processed in the workflow.
  public String getValue() {
    String value = null;

    // get most recent source value of the parameter in the workflow for the specified record
    if (type.endsWith("Value")) {
      // The type is passed through unchanged, so "normalizationValue" or "sourceValue" selects
      // which value of the named variable is read. The result comes from the record the step
      // currently holds.
      value = variable.getValue(this.value, type);
    } else {
      value = this.value;
    }

    return value;
  }

  // ---------------------------------------------------------
  // ---------------------- GETS / SETS ----------------------
  // ---------------------------------------------------------

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }
}
