/*
 * Creates an instance of a class named at runtime, through its no-argument constructor, and
 * returns it as Object for the caller to cast. Each of the four loading failures it catches is
 * logged and then rethrown as ErrorException with the cause attached.
 */
package org.drareza.curl.site.util;

import org.apache.log4j.Logger;
import org.drareza.curl.module.api.exception.ErrorException;

public class ModuleFactory {
	
	private static final Logger log = Logger.getLogger(ModuleFactory.class);

	public static Object getModule(String className) throws ErrorException {
		Object module = null;
		try {
			// The class must be on the classpath and have an accessible no-argument constructor.
			module = Class.forName(className).newInstance();
		} catch (InstantiationException e) {
			log.error(String.format("Error loading module %1$s", className), e);
			throw new ErrorException(String.format("Error loading module %1$s", className), e);
		} catch (IllegalAccessException e) {
			log.error(String.format("Error loading module %1$s", className), e);
			throw new ErrorException(String.format("Error loading module %1$s", className), e);
		} catch (ClassNotFoundException e) {
			log.error(String.format("Error loading module %1$s", className), e);
			throw new ErrorException(String.format("Error loading module %1$s", className), e);
		} catch (NoClassDefFoundError e) {
			log.error(String.format("Error loading module %1$s, dependent class not found", className), e);
			throw new ErrorException(String.format("Error loading module %1$s, dependent class not found", className), e);
		}
		return module;
	}
}
