package org.drareza.curl.module.common;

import java.util.ArrayList;
import java.util.HashMap;

import org.drareza.curl.module.api.exception.ErrorException;

/**
 * Lookups against name word lists read through ResourceFileHelper. Keys are matched in upper case
 * only, with punctuation kept.
 */
public class NameHelper {
	
	/**
	 * check if a name is available in a file that is passed
	 * @param commonName name to be test
	 * @param resourceFileName the resource file which is be used to find commonName
	 * @return true if the commonName is part of resources false otherwise
	 */
	public static boolean containsCommonName(String commonName, String resourceFileName){
		// The caller passes the resource path. Any exception, including a null name, reads as
		// false.
		try {
			HashMap<String, String> map = ResourceFileHelper.getMapFileValues(NameHelper.class, resourceFileName);
			return map.containsKey(commonName.toUpperCase()); 
		} catch (Exception e) {
			return false;
		} 
	}
	
	/**
	 * check if a name is available in the nameCommonNames commonName resource file
	 * @param commonName string to be search
	 * @return true if the commonName is found in the resource file false otherwise
	 */
	public static boolean containsCommonName(String commonName){
		try {
			HashMap<String, String> map = ResourceFileHelper.getMapFileValues(NameHelper.class, "/nameCommonNames.txt");
			return map.containsKey(commonName.toUpperCase()); 
		} catch (Exception e) {
			return false;
		} 
	}
	
	/**
	 * Get a list of common name prefixes from resource file
	 * @return common prefixes as an array list of the strings
	 * @throws ErrorException if there is a problem reading the resource file
	 */
	public static ArrayList<String> prefixes() throws ErrorException{
		try {
			// Returns the list form of the same file that containsPrefixes reads as a map.
			return ResourceFileHelper.getArrayFileValues(NameHelper.class, "/namePrefixes.txt");
	    } catch (ErrorException e) {
			throw new ErrorException(String.format("Error getting prefixes list"),e);
		} 
	}
	
	/**
	 * Check if a string value is a name prefix
	 * @param prefix the string to be tested
	 * @return true if its a name prefix and false otherwise 
	 * @throws ErrorException if there is an error reading the resource file
	 */
	public static boolean containsPrefixes(String prefix) throws ErrorException{
		// Unlike containsCommonName, a read failure is rethrown as ErrorException rather than
		// answered false. A null prefix still throws unchecked.
		try {
			HashMap<String, String> map = ResourceFileHelper.getMapFileValues(NameHelper.class, "/namePrefixes.txt");
			return map.containsKey(prefix.toUpperCase()); 
		} catch (ErrorException e) {
			throw new ErrorException(String.format("Error getting prefixes list"),e);
		} 
	}
	
	/**
	 * Get a list of common name suffixes from resource file
	 * @return common suffixes as an array list of the strings
	 * @throws ErrorException if there is a problem reading the resource file
	 */
	public static ArrayList<String> suffixes() throws ErrorException{
		try {
			return ResourceFileHelper.getArrayFileValues(NameHelper.class, "/nameSuffixes.txt");
	    } catch (ErrorException e) {
			throw new ErrorException(String.format("Error getting suffixes list"),e);
		} 
	}
	
	/**
	 * Check if a string value is a name suffix
	 * @param suffix the string to be tested
	 * @return true if its a name suffix and false otherwise
	 * @throws ErrorException if there is an error reading the resource file
	 */
	public static boolean containsSuffixes(String suffix) throws ErrorException{
		// Same rule as containsPrefixes: read failures are rethrown and a null suffix throws
		// unchecked.
		try {
			HashMap<String, String> map = ResourceFileHelper.getMapFileValues(NameHelper.class, "/nameSuffixes.txt");
			return map.containsKey(suffix.toUpperCase()); 
		} catch (ErrorException e) {
			throw new ErrorException(String.format("Error getting containsSuffixes list"),e);
		} 
	}
}
