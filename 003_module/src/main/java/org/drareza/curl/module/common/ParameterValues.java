package org.drareza.curl.module.common;

/**
 * Fields are public and not final, so a runtime change alters loop caps and the splitter for every
 * caller.
 */
public class ParameterValues {
	
	/**
	 * This is the threshold for while and for loop repetitions.
	 * better to use normal values for common words that are frequently use.
	 * see LowTHRESHOLD for these values.
	 */
	public static int LowTHRESHOLD = 200; //a low threshold which is used for normal processing
	/**
	 * Caps the state-name scan in AddressHelper. The low value caps the loops in AddressExtractor.
	 */
	public static int HighTHRESHOLD = 4000; //a high threshold which is used for less frequently loops
	/**
	 * A standard values that are suppose to be used in most parts of the code
	 * for splitting values in cases of problems, changing the string value of the splitter
	 * helps maintain the consistancy for parsing the string values
	 */
	public static String Splitter = "#$#";
}
