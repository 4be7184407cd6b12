/*
 * Creates an object from a fully qualified class name by reflection, calling its no-argument
 * constructor, and turns each loading or instantiation failure into a logged ErrorException that
 * carries the cause.
 */
package org.drareza.curl.honestbroker.util;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;

public class ModuleFactory {
  private static final Logger log = Logger.getLogger(ModuleFactory.class);
  
  public static Object getModule(String className)
      throws ErrorException {
    try {
      // The result is untyped, so callers must cast it; a class without an accessible no-argument
      // constructor fails here.
      return Class.forName(className).newInstance();
    } catch (InstantiationException e) {
      log.error(String.format("Error loading module %1$s", className), e );
      throw new ErrorException(String.format("Error loading module %1$s", className), e);
    } catch (IllegalAccessException e) {
      log.error(String.format("Error loading module %1$s", className), e );
      throw new ErrorException(String.format("Error loading module %1$s", className), e);
    } catch (ClassNotFoundException e) {
      log.error(String.format("Error loading module %1$s", className), e );
      throw new ErrorException(String.format("Error loading module %1$s", className), e);
    } catch (NoClassDefFoundError e) {
      log.error(String.format("Error loading module %1$s, dependent class not found", className), e );
      throw new ErrorException(String.format("Error loading module %1$s, dependent class not found", className), e);
    }
  }

}
