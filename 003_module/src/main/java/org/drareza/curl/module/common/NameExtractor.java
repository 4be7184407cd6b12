package org.drareza.curl.module.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.drareza.curl.module.api.exception.ErrorException;

/**
 * Splits a full name such as "Dr. John A. Smith Jr." into its leading titles ("Dr."), first name
 * ("John"), last name ("Smith") and trailing titles ("Jr."). Titles are the tokens whose letters
 * are in NameHelper's prefix and suffix lists; middle names are dropped, and a single remaining
 * name is taken as the first name. An absent part is "".
 */
public class NameExtractor {

	private String titlesBefore = "";
	private String firstName = "";
	private String lastName = "";
	private String titlesAfter = "";

	public NameExtractor(String fullName) throws ErrorException {
		List<String> tokens = new ArrayList<>(Arrays.asList(fullName.trim().split("\\s+")));
		int start = 0;
		while (start < tokens.size() && NameHelper.containsPrefixes(letters(tokens.get(start)))) {
			start++;
		}
		int end = tokens.size();
		while (end > start && NameHelper.containsSuffixes(letters(tokens.get(end - 1)))) {
			end--;
		}
		titlesBefore = String.join(" ", tokens.subList(0, start));
		titlesAfter = String.join(" ", tokens.subList(end, tokens.size()));
		if (end > start) {
			firstName = tokens.get(start);
		}
		if (end - start > 1) {
			lastName = tokens.get(end - 1);
		}
	}

	private static String letters(String token) {
		return token.replaceAll("[^A-Za-z]", "");
	}

	public String getTitlesBefore() {
		return titlesBefore;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getTitlesAfter() {
		return titlesAfter;
	}
}
