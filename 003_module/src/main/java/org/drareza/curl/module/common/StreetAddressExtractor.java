/*
 * Splits a free-text address into tokens, takes a street number from the front (or the number
 * after a PO box marker), then joins the tokens before the first street suffix or designator into
 * a street name. The result is normalised to upper-case letters and digits and joined as "number
 * name". The token list and the found flags are instance fields: initializeAddress resets them,
 * extractStreetNumber must run before extractStreetName because it consumes leading tokens and may
 * already set the name to "POBOX". Calls on one instance share these fields, so concurrent calls
 * would interleave their results.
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

public class StreetAddressExtractor extends AbstractModule implements SingleValueModule {

    private String streetName = "";
    private String streetNumber = "";
    private String currentAddress = "";
    /**
     * Matches a token only when the whole token is ASCII digits.
     */
    String regexStreetNumber = "\\d+";

    /**
     * Working token list; the extraction steps consume tokens from its front.
     */
    List<String> parts;

    private boolean foundStreetName = false;
    private boolean foundStreetNumber = false;

    public void init(HashMap<String,Object> properties) throws ErrorException {
        super.init(properties);
   }

    /**
     * Blank input returns "" without touching state. Any failure, including the WarningException
     * thrown here for a null token list, is wrapped in a single WarningException. The result comes
     * from toString.
     */
    public String process(String inAddress) throws WarningException {
        try {
            if (StringUtils.isBlank(inAddress))
                return "";
            initializeAddress(inAddress);
            if (parts==null)
                throw new WarningException("There is an error with separator in the address");

            if (parts.size() > 0)
                extractStreetNumber();
            if (parts.size() > 0)
                extractStreetName();

        } catch (Exception e) {
            throw new WarningException(String.format("given address does not have correct format"), e) ;
        }
        return this.toString();
    }

    private void initializeAddress(String inAddress) throws ErrorException {
        //delimiters could be (,|;|#, )
        parts = new ArrayList<String>(Arrays.asList(inAddress.split("[(,|;|#)\\s]+")));
        int i=0;
        int j=0;
        // The index restarts at 0 after each removal, and j caps the total passes at
        // LowTHRESHOLD.
        while (i < parts.size() )
        {
            String item=parts.get(i);
            if (StringUtils.isBlank(item)) {
                parts.remove(i);
                i=0;
            }
            else
                i += 1;
            j+=1;
            if (j >= ParameterValues.LowTHRESHOLD)
                throw new ErrorException("The loop hits the threshold of iteration");
        }
        // Results from a previous address are cleared so a reused instance starts fresh.
        this.streetName = "";
        this.streetNumber = "";
        this.foundStreetName = false;
        this.foundStreetNumber = false;
        this.currentAddress = inAddress;
    }

    /**
     * An all-digit first token is taken and removed. Otherwise leading digits are peeled off the
     * first token, so "12A" gives number "12" and leaves "A" as the first token.
     */
    private void extractStreetNumber() throws ErrorException {
        if (parts.size() <= 0)
            return;

        String currentItem = parts.get(0);
        if (currentItem.matches(this.regexStreetNumber)) {
            this.streetNumber = currentItem;
            this.foundStreetNumber = true;
            parts.remove(0);
        }
        else
        {
            int i=0;
            while (!StringUtils.isBlank(currentItem) && Character.isDigit(currentItem.charAt(0))) {
                this.streetNumber += currentItem.substring(0, 1);
                currentItem = currentItem.substring(1);
                this.foundStreetNumber = true;
                parts.set(0, currentItem);
                i += 1;
                if (i >= ParameterValues.LowTHRESHOLD)
                    throw new ErrorException("The loop hits the threshold of iteration");
            }
        }
        //in case of PO BOX, street number should be extracted
        if (!this.foundStreetNumber ) {
            // Only letters before the first digit are checked, so "P.O. Box 45" gives "POBOX".
            String temp = currentAddress.replaceAll("\\d.*", "").replaceAll("[^A-Za-z]","").toUpperCase();
            // Only the exact letter sequences "PO" or "POBOX" count. Tokens are then dropped up to
            // the first all-digit token, which becomes the number; for "PO Box 45" the tokens PO
            // and Box are dropped and 45 is taken. The name is fixed to "POBOX", so
            // extractStreetName returns early.
            if (temp.equals("PO") || temp.equals("POBOX"))
            {
                int i=0;
                while (parts.size() > 0 && !(parts.get(0).matches("\\d+"))) {
                    parts.remove(0);
                    i += 1;
                    if (i >= ParameterValues.LowTHRESHOLD)
                        throw new ErrorException("The loop hits the threshold of iteration");
                }
                if (parts.size() > 0) {
                    this.streetNumber = parts.get(0);
                    parts.remove(0);
                }
                this.foundStreetNumber = true;
                this.streetName = "POBOX";
                this.foundStreetName =true;

            }
        }
    }

    /**
     * Runs only the reset and number steps, so the number is computed independently of the name.
     */
    public String getStreetNumber(String inAddress) throws ErrorException {
        initializeAddress(inAddress);
        extractStreetNumber();
        if (this.foundStreetNumber)
            return this.normalizeName(this.streetNumber);
        return "";
    }


    /**
     * A leading prefix token, as judged by AddressHelper, is dropped first. The tokens before the
     * first designator or suffix token are concatenated without spaces; for [Green, Hill, Rd] with
     * Rd as a suffix this gives "GreenHill", normalised to "GREENHILL". The suffix token itself
     * stays in parts.
     */
    private void extractStreetName()
    {
        if (parts.size() <= 0)
            return;

        if (this.foundStreetName)
            return;
        if (AddressHelper.containsStreetPrefix(parts.get(0)))
            parts.remove(0);

        int streetSuffixPosition = -1;
        for (int i=0; i < parts.size()  ; i++)
        {
            if (AddressHelper.containsDesignators(parts.get(i)) || AddressHelper.containsStreetSuffix(parts.get(i)))
            {
                streetSuffixPosition=i;
                break;
            }
        }
        String currentItem="";
        int i=0;
        // The i==0 test makes at least one token be consumed, so when no suffix is found (position
        // -1) or it is the first token, the name is just the first token.
        while ((i < streetSuffixPosition || i==0) && parts.size()>0 )
        {
            currentItem += parts.get(0);
            parts.remove(0);
            i+=1;
        }

        if (!StringUtils.isBlank(currentItem)) {
            this.foundStreetName = true;
            this.streetName = this.normalizeName(currentItem);
        }
    }

    /**
     * Runs the full pipeline; normalising again is harmless because normalizeName gives the same
     * output for an already normalised value.
     */
    public String getStreetName(String inAddress) throws ErrorException {
        initializeAddress(inAddress);
        extractStreetNumber();
        extractStreetName();
        if (this.foundStreetName)
            return normalizeName(this.streetName);
        return "";
    }

    /**
     * The number comes before the name, joined by one space, so number "12" and name "MAIN" give
     * "12 MAIN". Any exception yields "".
     */
    public String toString()
    {
        ArrayList<String> result = new ArrayList<String>();
        try {
            if (this.foundStreetNumber)
                result.add(this.normalizeName(this.streetNumber));
            if (this.foundStreetName)
                result.add(this.normalizeName(this.streetName));
            return result.stream().map(n -> n.toString()).collect(Collectors.joining(" "));
        }
        catch (Exception e) {}
        return "";
    }

    /**
     * Removes every character other than ASCII letters and digits, then upper-cases, so
     * "o'brien-st" becomes "OBRIENST".
     */
    private String normalizeName(String componentName)
    {
        if (StringUtils.isBlank(componentName))
            return "";
        return componentName.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
    }
}
