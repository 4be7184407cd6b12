package org.drareza.curl.module.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.drareza.curl.module.api.exception.ErrorException;

/**
 * Static lookups against word lists read through ResourceFileHelper.
 */
public class AddressHelper {
	
	HashMap<String, String> stateNameCode;
	
	/**
	 * return state code from the state name
	 * @param codeOrName a text of state code or state name in any case
	 * @return State code for the US state if codeOrName is a state name, the upper case code or "" otherwise
	 * @throws ErrorException 
	 */
	public static String getStateCode(String codeOrName) throws ErrorException{
		// Input is reduced to upper-case letters and digits, so n.y. is looked up as NY. A null
		// input ends as ErrorException.
		try {
			//retain alpha numerics and change lower case to upper case
			codeOrName = codeOrName.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
			
			HashMap<String, String> stateNameCode = ResourceFileHelper.getMapFileValues(NameHelper.class, "/addressStateCodeNames.txt");
			// Keys are the codes. A code is returned as given, and a full name is mapped back to
			// its key.
			if (stateNameCode.containsKey(codeOrName))
				return codeOrName;

			if (stateNameCode.containsValue(codeOrName)){
				Iterator it = stateNameCode.entrySet().iterator();
				int i = 0;
				while (it.hasNext()) {
					Map.Entry pair = (Map.Entry)it.next();
					if (pair.getKey().equals(codeOrName) || pair.getValue().equals(codeOrName)){
						return pair.getKey().toString();
					}
					i++;
					// Scanning 4000 entries raises ErrorException, which the catch below wraps
					// again.
					if (i >= ParameterValues.HighTHRESHOLD){
	                	throw new ErrorException("The loop hits the threshold of iteration");
	                }
			    }
			}
			return "";
		} catch (Exception e) {
			throw new ErrorException(String.format("Error in finding StateCode"), e);
		}
	}
	
	/**
	 * check if a string is a designator (i.e: ave, avenue, bldg, suite, route ...)
	 * @return true if designator is valid designator and false otherwise
	 */
	public static boolean containsDesignators(String designator){
		try {
			HashMap<String, String> map = ResourceFileHelper.getMapFileValues(NameHelper.class, "/addressDesignators.txt");
			// These lookups only upper-case the token without stripping punctuation. Any failure,
			// including null input, reads as false.
			return map.containsKey(designator.toUpperCase()); 
		} catch (Exception e) {
			return false;
		} 
	}
	
	/**
	 * check if a string is a prefix designator (i.e: n, East, west, northern, south)
	 * @return true if designator is valid designator and false otherwise
	 */
	public static boolean containsStreetPrefix(String streetPrefix){
		try {
			HashMap<String, String> map = ResourceFileHelper.getMapFileValues(NameHelper.class, "/addressStreetPrefix.txt");
			return map.containsKey(streetPrefix.toUpperCase()); 
		} catch (Exception e) {
			return false;
		} 
	}
	
	/**
	 * check if a string is a street suffix (i.e: St, Street, Ave, road, avenue)
	 * @return true if streetSuffix is valid streetSuffix and false otherwise
	 */
	public static boolean containsStreetSuffix(String streetSuffix){
		try {
			HashMap<String, String> map = ResourceFileHelper.getMapFileValues(NameHelper.class, "/addressStreetSuffix.txt");
			return map.containsKey(streetSuffix.toUpperCase()); 
		} catch (Exception e) {
			return false;
		} 
	}
	
	
	
}
