/*
 * Splits a string into overlapping character n-grams after padding both ends with n-1 spaces,
 * optionally appending a salt to each gram; the two-argument form passes no salt.
 */
package org.drareza.curl.module.common;

import com.mysql.jdbc.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.drareza.curl.module.api.exception.WarningException;

public class NGram {

	public static String[] addAsBigrams(String element, int n) throws WarningException{
		return addAsBigrams(element , null , n);
	}
	
	public static String[] addAsBigrams(String element, String salt, int n) throws WarningException {
		if (n < 2)
            throw new WarningException(String.format("The NGram size parameter cannot be less than 2"));
		
		// A size n below 2 is rejected first; null or empty input then yields null rather than an
		// empty array.
		if(StringUtils.isNullOrEmpty(element))
			return null;
		
		List<String> ngrams = new ArrayList<String>();
	    try {
	    	// For n=2 and "ab", the padding is one space, giving " ab " and the grams " a", "ab",
	    	// "b ", which is length+n-1 grams in all.
	    	String padding = new String(new char[n-1]).replace('\0', ' ');
	    	element = padding + element + padding;
			for (int i = 0; i < element.length() - n+1; i++)
			{
				if (StringUtils.isNullOrEmpty(salt) || StringUtils.isEmptyOrWhitespaceOnly(salt))
					ngrams.add(element.substring(i, i + n));
				else
			    	ngrams.add(element.substring(i, i + n) + salt);
			}
	    }
	    catch(Exception e) {
	    	throw new WarningException(String.format(" Error generating Bloom Filter  %1$s", e.getMessage()));
	    }

	    String[] result = new String[ngrams.size()]; 
		result = ngrams.toArray(result);
		return result;
	}
}
