package org.drareza.curl.site.workflow;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.Module;
import org.drareza.curl.module.api.MultiValueModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.framework.config.common.ModuleConfig;
import org.drareza.curl.framework.config.common.ParameterConfig;
import org.drareza.curl.framework.config.common.PropertyConfig;
import org.drareza.curl.framework.config.common.KeyConfig;
import org.drareza.curl.framework.config.KeyConfigFile;
import org.drareza.curl.site.util.ApplicationProperties;
import org.drareza.curl.site.util.EncoderDecoder;
import org.drareza.curl.site.util.ModuleFactory;

/**
 * The WorkflowModule constructor instantiates a parameterized version of a configuration module specified in the site
 * configuration file for use in the site workflow. <br>
 * <br>
 * The process method coordinates the collection of parameter values, the parameter value substitution, and execution
 * of methods on the module needed to process the variable value.<br>
 * <br>
 */
public class WorkflowModule {

  // logging is enabled using log4j
  private static final Logger log = Logger.getLogger(WorkflowModule.class);

  /**
   * One wrapper per configured parameter, kept in configuration order. A single-value module reads
   * only the first one.
   */
  private WorkflowParameter parameters[];
  // module instance; the interface it implements is checked at runtime
  private Object module;
  // variable whose value is computed by this module
  WorkflowVariable variable;

  // This constructor instantiates the class for the specified module, collects any static and dynamic properties
  // needed to initialize the module, initializes the module with the configured properties, and collects the
  // parameters needed to process module. The parameters are used to process a specific variable for with this
  // instance of the workflow module.
  public WorkflowModule(ModuleConfig moduleConfig, WorkflowVariable variable) throws ErrorException {
    // use factory to get a new instance of the module
    module = ModuleFactory.getModule(moduleConfig.getClassName());

    // load module properties
    PropertyConfig props[] = moduleConfig.getProperties();
    // Property name to value, passed to the module's init. A repeated property name keeps only the
    // last value, because later puts overwrite earlier ones.
    HashMap<String, Object> map = new HashMap<String, Object>();
    for (int i = 0; i < props.length; i++) {
      // dynamically get properties required by cryptographic modules
      if (props[i].getName().equals("salts")) {
        // The salts and permutations properties are not taken from the site configuration. They
        // are read from this step's key file, found by the step uuid, under a key group with the
        // same name as the property.
        map.put(props[i].getName(), getSaltValues(variable.workflowStep.getUuid(), props[i].getName()));
      } else if (props[i].getName().equals("permutations")) {
        map.put(props[i].getName(), getPermutationValues(variable.workflowStep.getUuid(), props[i].getName()));
      } else {
        map.put(props[i].getName(), props[i].getValue());
      }
    }
    // initialize the module
    init(module, map);

    // instantiate parameters wrapper
    ParameterConfig params[] = moduleConfig.getParameters();
    this.parameters = new WorkflowParameter[params.length];
    for (int i = 0; i < params.length; i++) {
      // Each parameter keeps the variable so that, when processed, it can read the values of the
      // record the step currently holds.
      this.parameters[i] = new WorkflowParameter(params[i], variable);
    }

    this.variable = variable;
  }

  // wrapper around generic interfaces to allow static properties to be passed to the module from the site
  // configuration file
  private void init(Object module, HashMap<String, Object> map) throws ErrorException {

    // process module based on interface implemented
    if (module instanceof Module) {
      // Any exception from the module's init, checked or not, becomes an ErrorException that
      // carries the module class name and the original message. The original exception is not
      // attached as a cause.
      try {
        ((Module) module).init(map);
      } catch (Exception e) {
        throw new ErrorException(String.format("An error occurred while initializing the %1$s module. %2$s.", module
            .getClass().getName(), e.getMessage()));
      }
    } else {
      // A class that does not implement Module is rejected here, when the workflow is built,
      // rather than on the first record.
      throw new ErrorException(String.format("Class %1$s does not support Module interface.", module.getClass()
          .getName()));
    }
  }

  // this method coordinates the collection of parameter values, the parameter value substitution, and execution of
  // methods on the module needed to process the variable value
  public void process() throws ErrorException, WarningException {
    String value = null;

    try {
      // process module based on interface implemented
      if (module instanceof SingleValueModule) {
        // A single-value module receives only the first configured parameter. At least one
        // parameter must be configured, and any others are ignored.
        value = parameters[0].getValue();
        value = ((SingleValueModule) module).process(value.toString());
      } else if (module instanceof MultiValueModule) {
        // Parameter names are the map keys, so two parameters with the same name leave only the
        // later one's value.
        HashMap<String, String> values = new HashMap<String, String>();
        for (int i = 0; i < parameters.length; i++) {
          values.put(parameters[i].getName(), parameters[i].getValue().toString());
        }
        value = ((MultiValueModule) module).process(values);
      } else {
        // Reached by a Module that implements neither SingleValueModule nor MultiValueModule.
        throw new ErrorException(String.format("Unsupported interface %1$s", module.getClass().getName()));
      }

      // set destination variable equal to final value computed
      variable.setValue(value);
    } catch (WarningException e) {
      // if the module fails to process the specified value, set the destination variable to null and rethrow
      variable.setValue(null);

      // Only a warning clears the variable. An ErrorException propagates and leaves the value
      // written by earlier modules in place.
      throw e;
    }
  }

  // handles all of the basic file reading, json parsing, and error handling to return the desired results
  // for a particular flat or two dimensional types of keys
  private static String[] getKeyValues(String uuid, String name) throws ErrorException {
    // The key file is located by step uuid, and it is read and parsed again on every call.
    File file = ApplicationProperties.getKeyFile(uuid);

    // parse key file
    ObjectMapper mapper = new ObjectMapper();
    KeyConfigFile keyFile;
    try {
      keyFile = mapper.readValue(file, KeyConfigFile.class);
    } catch (IOException e) {
      throw new ErrorException(String.format("Error parsing key file %1$s. %2$s", file.getName(), e.getMessage()));
    }

    // find desired key group in parsed key file
    for (KeyConfig key : keyFile.getKeys()) {
      // The first key group with a matching name wins. Because name is the receiver, a key with no
      // name is skipped rather than throwing.
      if (name.equals(key.getName())) {
        // return the key values as an array of encoded strings
        return key.getValues();
      }
    }

    // A missing key group is an error, not an empty result.
    throw new ErrorException(String.format("Key %1$s not found in key file %2$s", name, file.getName()));
  }

  // function to consume encoded string keys from the key file and return the specified key group as an
  // array of byte arrays
  private static byte[][] getSaltValues(String uuid, String name) throws ErrorException {
    // decode the key's values and return as a two dimensional array of bytes
    return EncoderDecoder.decodeToByteArrays(getKeyValues(uuid, name));
  }

  // function to consume encoded string keys from the key file and return the specified key group as an
  // array of short arrays
  private static Short[][] getPermutationValues(String uuid, String name) throws ErrorException {
    // decode the key's values and return as a two dimensional array of shorts
    return EncoderDecoder.decodeToShortArrays(getKeyValues(uuid, name));
  }

  // ---------------------------------------------------------
  // ---------------------- GETS / SETS ----------------------
  // ---------------------------------------------------------

  public Object getModule() {
    return module;
  }

  public WorkflowParameter[] getParameters() {
    return parameters;
  }
}
