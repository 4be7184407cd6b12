package org.drareza.curl.module.common;

import org.apache.commons.lang3.StringUtils;

public class ArrayHelper {

	/**
	 * Determine if a string starts with any of a list of items
	 * @param checkStr the string to test
	 * @param titles the string array to be tested
	 * @return true if the checkStr starts with one of the items in the array
	 */
	public static boolean isStartsWith(String checkStr, String[] titles)
	{
		for (String title : titles)
		{
			// Case-insensitive prefix test. A null checkStr throws.
			if (StringUtils.startsWith(checkStr.toLowerCase(), title.toLowerCase()))
				return true;
		}
		return false;
	}

	/**
	 * Identify if a given string has a value in the list of items
	 * @param checkStr the testing string
	 * @param titles the string array to be test
	 * @return return true if the checkStr value exist in the array
	 */
	public static boolean isOneOf(String checkStr, String[] titles)
	{
		for (String title : titles)
		{
			// Compares ignoring case and all non-alphanumerics, so St. equals st. An empty array
			// gives false.
			if (checkStr.replaceAll("[^A-Za-z0-9]", "").toLowerCase().equals(title.replaceAll("[^A-Za-z0-9]", "").toLowerCase()))
				return true;
		}
		return false;
	}
}
