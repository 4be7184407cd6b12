/*
 * Breaks a free-text US-style address into street number, street name, city, state and zip code,
 * and returns them normalised and joined by spaces. process splits the text into a shared token
 * list and then consumes it in a fixed order: the number from the front, the zip and state from
 * the back, the street name from the front, and the city from whatever remains. Every component
 * and its found flag lives in instance fields that initializeAddress resets, so each entry point
 * calls it first. The per-component getters rerun their own subset of extractors in their own
 * order, and toString assembles only the components whose flag is set.
 */
package org.drareza.curl.module.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

public class AddressExtractor extends AbstractModule implements SingleValueModule {

    private String streetName = "";
    private String zipCode = "";
    private String cityName = "";
    private String stateName = "";
    private String streetNumber = "";
    private String currentAddress = "";
    /**
     * The alternation matches either the five-plus-four form such as 12345-6789 or any all-digit
     * token, so 62704 and 7 both count as zip candidates.
     */
    String regexZipCode = "\\d{5}(-\\d{4})|\\d+";
    /**
     * matches() tests the whole token, so 105 qualifies but 105F does not.
     */
    String regexStreetNumber = "\\d+";
    /**
     * Working token list shared by the extractors; each one removes what it claims, so later steps
     * see only the remainder.
     */
    List<String> parts;

    /**
     * These flags decide which components toString emits; foundStreetName also lets the PO box
     * path keep extractStreetName from overwriting its value.
     */
    private boolean foundStreetName = false;
    private boolean foundZipCode = false;
    private boolean foundCity = false;
    private boolean foundState = false;
    private boolean foundStreetNumber = false;

    @Override
    public void init(HashMap<String, Object> properties) throws ErrorException {
        super.init(properties);
    }

    @Override
    public String process(String inAddress) throws WarningException, ErrorException {
        try {
        	// Blank input returns before initializeAddress runs, so the fields keep whatever the
        	// previous call left.
        	if (StringUtils.isBlank(inAddress))
        		return "";
            initializeAddress(inAddress);

            if (parts == null)
                throw new WarningException("There is an error with seperator in the address");

            // Each step is guarded because earlier steps may have consumed every token. For
            // example, 123 Main St, Springfield, IL 62704 becomes [123, Main, St, Springfield, IL,
            // 62704]; the number step takes 123 and the zip step takes 62704.
            if (parts.size() > 0) {
                extractStreetNumber();
            }

            if (parts.size() > 0) {
                extractZipCode();
            }

            // If the state lookup recognises IL, it is removed, leaving [Main, St, Springfield]
            // for the street and city steps.
            if (parts.size() > 0)
                extractStateName();

            // If St is a known suffix at index 1, only Main becomes the street, and the city step
            // then finds St and keeps Springfield.
            if (parts.size() > 0)
                extractStreetName();

            if (parts.size() > 0)
                extractCityName();
        }
        catch (WarningException e) {
            throw new WarningException("given address does not have correct format", e);
        } catch (ErrorException e) {
            throw new ErrorException("Error in the address normaliser", e);
        }
        // With that trace the result would be 123 MAIN SPRINGFIELD IL 62704.
        return this.toString();
    }

    private void initializeAddress(String inAddress) {
        //the split array is converted to a array.list to be able to get the first element and 
        //to be able to replace an item in an array.list (setting the value)
        ArrayList<String> partsTemp = new ArrayList<String>(Arrays.asList(inAddress.split("[(,|;|#)\\s]+")));
        // The split pattern is a character class, so runs of commas, semicolons, '#', '|',
        // parentheses or whitespace all separate tokens. A leading separator yields an empty first
        // token, which this filter drops along with any blank token, so every kept token has a
        // character for the charAt(0) checks in extractCityName.
        parts = new ArrayList<String>();
        for (int i = 0; i < partsTemp.size(); i++) {
            String item = partsTemp.get(i);
            if (!StringUtils.isBlank(item))
                parts.add(item);
        }
        // Several components are built with +=, so they must be cleared before each parse.
        this.streetName = "";
        this.zipCode = "";
        this.cityName = "";
        this.stateName = "";
        this.streetNumber = "";
        this.foundStreetName = false;
        this.foundZipCode = false;
        this.foundCity = false;
        this.foundState = false;
        this.foundStreetNumber = false;
        // Kept for the PO box test, which looks at the raw text rather than at the tokens.
        this.currentAddress = inAddress;

    }
    

    private void extractStreetNumber() throws ErrorException {

        if (!(parts.size() > 0)) {
            return;
        }

        String currentItem = parts.get(0);
        if (currentItem.matches(regexStreetNumber)) {
            streetNumber = currentItem;
            foundStreetNumber = true;
            parts.remove(0);
        } else {
            // in many cases street number is combined with street name,
            // e.g. 105F main ST
            int i = 0;
            // Digits are peeled off one at a time into streetNumber while the token shrinks in
            // place: 105F gives number 105 and leaves F as the first token. Reaching LowTHRESHOLD
            // digits throws an ErrorException.
            while (StringUtils.isNotBlank(currentItem) && Character.isDigit(currentItem.charAt(0))) {
                streetNumber += currentItem.substring(0, 1);
                currentItem = currentItem.substring(1);
                foundStreetNumber = true;
                parts.set(0, currentItem);
                i++;
                if (i >= ParameterValues.LowTHRESHOLD){
                	throw new ErrorException("The loop hits the threshold of iteration");
                }
            }
        }
        if (!foundStreetNumber) {
            // An address whose letters before the first digit are PO or PO Box takes the box path.
            String temp = this.currentAddress.replaceAll("\\d.*", "").replaceAll("[^A-Za-z]", "").toUpperCase();
            // For P.O. Box 12, everything from the first digit is cut, leaving P.O. Box, whose
            // letters upper-cased give POBOX.
            if (temp.equals("PO") || temp.equals("POBOX")) {
                int i = 0;
                // Leading word tokens such as PO and Box are discarded up to the first all-digit
                // token, which becomes the box number. If no such token remains, the number stays
                // empty but is still flagged as found, and the street name is set to POBOX.
                while (parts.size() > 0 && !parts.get(0).matches("\\d+")) {
                    i++;
                    parts.remove(0);
                    if (i >= ParameterValues.LowTHRESHOLD){
                    	throw new ErrorException("The loop hits the threshold of iteration");
                    }
                }
                if (parts.size() > 0) {
                    streetNumber = parts.get(0);
                    parts.remove(0);
                }
                foundStreetNumber = true;
                streetName = "POBOX";
                foundStreetName = true;
            }
        }

    }

    /**
     * Runs only the front-of-list number step and returns an empty string when nothing was found.
     */
    public String getStreetNumber(String inAddress) throws ErrorException {
        initializeAddress(inAddress);
        extractStreetNumber();
        if (foundStreetNumber)
            return normalizeName(streetNumber);
        return "";
    }

    private void extractZipCode() {

        if (!(parts.size() > 0))
            return;
        // The zip candidate is taken only from the last token.
        String currentItem = parts.get(this.parts.size() - 1);

        // A matching last token preceded by PO, or by two tokens whose letters are PO Box, is a
        // box number and is left in place.
        if (currentItem.matches(regexZipCode)) {
            if (parts.size() >= 2) {
                String temp = parts.get(this.parts.size() - 2).replaceAll("[^A-Za-z]", "").toUpperCase();
                if (temp.equals("PO") || temp.equals("POBOX")) {
                    return;
                }
            }
            if (parts.size() >= 3) {
                // With [Austin, TX, PO, Box, 55], PO and Box join to POBOX, so 55 is kept as a box
                // number instead of becoming the zip.
                String temp = parts.get(this.parts.size() - 3) + parts.get(this.parts.size() - 2);
                temp = temp.replaceAll("[^A-Za-z]", "").toUpperCase();
                if (temp.equals("PO") || temp.equals("POBOX")) {
                    return;
                }
            }
            zipCode = currentItem;
            foundZipCode = true;
            parts.remove(parts.size() - 1);
        }

    }

    public String getZipCode(String inAddress) {
        initializeAddress(inAddress);
        extractZipCode();
        if (foundZipCode)
            return normalizeName(zipCode);
        return "";
    }

    private void extractStateName() throws ErrorException {
        if (!(parts.size() > 0)) {
            return;
        }
        String currentItem = parts.get(parts.size() - 1);
        // The lookup strips characters other than letters and digits, upper-cases the text, and
        // returns the matching map key when the text is a key or a value of its resource map;
        // otherwise it returns an empty string.
        String stateCode = AddressHelper.getStateCode(currentItem);
        if (StringUtils.isNotBlank(stateCode)) {
            stateName = stateCode;
            foundState = true;
            this.parts.remove(parts.size() - 1);
        }

        if (!foundState) {
            if (!(parts.size() > 1))
                return;
            // Two-word names are tried next; the lookup strips the joining space, so New York is
            // looked up as NEWYORK.
            currentItem = parts.get(parts.size() - 2) + " " + currentItem;
            stateCode = AddressHelper.getStateCode(currentItem);
            if (StringUtils.isNotBlank(stateCode)) {
                stateName = stateCode;
                foundState = true;
                parts.remove(parts.size() - 1);
                parts.remove(parts.size() - 1);
            }
        }

        if (!foundState) {
            if (!(parts.size() > 2))
                return;
            // currentItem still holds the two-token text, so this tries the last three tokens
            // together and removes all three on a match.
            currentItem = parts.get(parts.size() - 3) + currentItem;
            stateCode = AddressHelper.getStateCode(currentItem);
            if (StringUtils.isNotBlank(stateCode)) {
                stateName = stateCode;
                foundState = true;
                parts.remove(this.parts.size() - 1);
                parts.remove(this.parts.size() - 1);
                parts.remove(this.parts.size() - 1);
            }
        }
    }

    /**
     * The zip is removed first so that a trailing zip does not hide the state token.
     */
    public String getStateName(String inAddress) throws ErrorException {
        initializeAddress(inAddress);
        extractZipCode();
        extractStateName();
        if (foundState)
            return normalizeName(stateName);
        return "";
    }

    //after state name is found and removed from the list of parts, what is left is the city name
    //unless, we miss the state name
    private void extractCityName() {
        if (!(parts.size() > 0)) {
            return;
        }
        //when city name is the only remaining item
        if (parts.size() == 1) {
            cityName = parts.get(0);
            foundCity = true;
            return;
        }

        //get last designator position in the list of parts
        int streetSuffixPosition = -1; // -1 for integer is No suffix (no road or street suffix
        // The scan runs from the end so the city starts after the last designator or suffix; for
        // example, [St, Springfield] finds St at index 0.
        for (int i = parts.size() - 1; i >= 0; i--) {
            String item = parts.get(i);
            if (AddressHelper.containsDesignators(item) || AddressHelper.containsStreetSuffix(item)) {
                streetSuffixPosition = i;
                break;
            }
        }

        //only the parts after street suffix will represent the city
        //we need to skip numeric characters, combined characters and combined digit numbers
        if (streetSuffixPosition >= 0) {
            for (int i = streetSuffixPosition + 1; i < parts.size(); i++) {
                // Tokens that start with a digit or '#', and single characters, are skipped, and
                // the kept tokens are joined without spaces. For [Suite, 4, New, Town], if Suite
                // is the last designator, the city becomes NewTown.
                if (Character.isDigit(parts.get(i).charAt(0)) || parts.get(i).charAt(0) == '#' || parts.get(i).length() <= 1)
                    continue;
                cityName += parts.get(i);
            }
        } else {
            // With no designator or suffix, every remaining token forms the city.
            for (int i = 0; i < parts.size(); i++) {
                cityName += parts.get(i);
            }
        }

        // Reached with two or more tokens, so the city is flagged even when every token after the
        // suffix was skipped and cityName is empty.
        foundCity = true;
    }

    /**
     * Runs the full chain but takes the zip and state before the number, unlike process; the city
     * step only reads what is left.
     */
    public String getCityName(String inAddress) throws ErrorException {
        initializeAddress(inAddress);
        extractZipCode();
        extractStateName();
        extractStreetNumber();
        extractStreetName();
        extractCityName();
        if (foundCity)
            return normalizeName(cityName);
        return "";
    }

    private void extractStreetName() {
        if (!(parts.size() > 0)) {
            return;
        }

        if (this.foundStreetName) {
            return;
        }

        // A leading direction prefix is dropped and does not become part of the street name.
        if (AddressHelper.containsStreetPrefix(parts.get(0)))
            parts.remove(0);

        //get first designator position in the list of parts
        int streetSuffixPosition = -1; // -1 for integer is No suffix (no road or street suffix
        for (int i = 0; i < parts.size(); i++) {
            String item = parts.get(i);
            if (AddressHelper.containsDesignators(item) || AddressHelper.containsStreetSuffix(item)) {
                streetSuffixPosition = i;
                break;
            }
        }

        //only the parts before will represent the street (line)
        String currentItem = "";
        // Takes max(1, suffix position) tokens from the front. With the suffix at index 1, [Main,
        // St, Springfield] yields Main and leaves St as the city step's boundary. With no suffix
        // (-1) or the suffix at index 0, only the first token is taken.
        for (int i = 0; (i < streetSuffixPosition || i == 0) && parts.size() > 0; i++) {
            currentItem += parts.get(0);
            parts.remove(0);
        }

        if (StringUtils.isNotBlank(currentItem)) {
            foundStreetName = true;
            streetName = normalizeName(currentItem);
        }
    }

    public String getStreetName(String inAddress) throws ErrorException {
        initializeAddress(inAddress);
        extractZipCode();
        extractStreetNumber();
        extractStateName();
        extractCityName();
        // extractCityName runs before this but removes no tokens, so it does not change what the
        // street step sees.
        extractStreetName();
        if (foundStreetName)
            return normalizeName(streetName);
        return "";
    }

	@Override
	public String toString() {
		// Uses the fixed order number, street, city, state, zip. Normalising an already normalised
		// value leaves it unchanged, and any exception yields an empty string.
		ArrayList<String> result = new ArrayList<String>();
		try {
			//add streetNumber not nullable
			if (foundStreetNumber)
				result.add(normalizeName(streetNumber));
			//add streetName possibly nullable
			if (foundStreetName)
				result.add(normalizeName(streetName));
			//add cityName possibly nullable
			if (foundCity)
				result.add(normalizeName(cityName));
			//add stateName possibly nullable
			if (foundState)
				result.add(normalizeName(stateName));
			//add zipCode possibly nullable
			if (foundZipCode)
				result.add(normalizeName(zipCode));
			//return the string with a space separator
			return result.stream().map(n -> n.toString()).collect(Collectors.joining(" "));
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Keeps only ASCII letters and digits, upper-cased: Main-St. becomes MAINST.
	 */
	private String normalizeName(String componentName) {
		if (StringUtils.isBlank(componentName))
			return "";
		
		//retain alpha numerics and change lower case to upper case
		return componentName.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
		
	}
}
