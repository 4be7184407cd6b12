package org.drareza.curl.module.normalization;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.NameHelper;
import org.drareza.curl.module.common.NormaliserSplitter;

/**
 * Normalize social security numbers and return a string of up to 9 characters
 * <p>
 * Any character other than 0-9 is removed and only the last 9 digits are kept.
 * Invalid SSN:
 * <ul>
 * <li> null or empty U+0000
 * <li> numbers made of a single repeated digit
 * <li> numbers listed in the common resource, when common removal is enabled
 * <li> if the first five digits are a single repeated digit the number is discarded
 *      (or only the last 4 digits are kept when 'keepLast4' is set)
 * <li> a first block of 3 made of a single repeated digit is dropped
 * <li> without a first block, a second block of 2 made of a single repeated digit is dropped
 * </ul>
 */
public class SSNNormalizer extends AbstractModule implements SingleValueModule {

    private boolean forceKeepLast4;

    /**
     * Initialize the module, please see api for more details.
     * Setup the common resource
     *
     * @param properties:
     *            'keepLast4' when the first five digits are invalid, keep the last 4 digits instead of discarding the number.
     * @throws ErrorException
     */
    @Override
    public void init(HashMap<String,Object> properties) throws ErrorException {
        super.init(properties);

        commonResourceFileName = "/commonSSN.txt";

        // The value must be a Boolean when present. Any other type makes the cast throw out of
        // init.
        forceKeepLast4 = (boolean) properties.getOrDefault("keepLast4", false);
    }

    /**
     * @param inSSN Social Security number in any given format
     * @return Normalized social Security Number or empty string
     * @throws WarningException
     */
    public String process(String inSSN) throws WarningException {
        try  {
            // if it is null or empty
            if (StringUtils.isBlank(inSSN)) {
                return "";
            }
            if(multipleValues){
                multipleValues = false;
                String str = NormaliserSplitter.process(inSSN, this, splitter);
                multipleValues = true;
                return str;
            }
            String p1 = "";
            String p2 = "";
            String p3 = "";
            inSSN = inSSN.replaceAll("[^0-9]", "").toUpperCase();
            // Keeps the rightmost 9 digits, e.g. "0123456789" gives "123456789".
            if(inSSN.length() > 9) {
                inSSN = inSSN.substring(inSSN.length() - 9);
            }
            // Validation
            if (inSSN.matches("(.)(\\1)*")) {
                return "";
            }
            // Numbers under 4 digits are returned without block checks or the common-list check.
            if (inSSN.length() < 4) {
                return inSSN;
            }

            // Split from the right into blocks of 3, 2 and 4 digits
            p3 = inSSN.substring(inSSN.length() - 4);
            inSSN = inSSN.substring(0, inSSN.length() - 4);

            // With 4 or 5 digits the result is returned without block or common-list checks, e.g.
            // "12345" gives "1" + "2345".
            if (inSSN.length() < 2) {
                return inSSN + p3;
            }
            p2 = inSSN.substring(inSSN.length() - 2);
            inSSN = inSSN.substring(0, inSSN.length() - 2);

            // At most 9 digits remain after the trim, so after removing 4 and 2 there are at most
            // 3 left. p1 takes the whole remainder, which is 0 to 3 digits.
            if(inSSN.length() >= 3){
                p1 = inSSN.substring(inSSN.length() - 3);
                inSSN = inSSN.substring(0, inSSN.length() - 3);
            } else if(inSSN.length() >= 0 && inSSN.length() < 3) {
                p1 = inSSN;
            }

            // Filter
            inSSN = getValidatedParts(p1, p2, p3);

            // We check the common
            if (!rmCommon || !NameHelper.containsCommonName(inSSN, commonResourceFileName)) {
                return inSSN;
            } else {
                return "";
            }
        } catch (Exception e) {
            throw new WarningException(String.format("Could not parse SSN"), e);
        }
    }

    // Drops blocks made of a single repeated digit and joins the rest
    private String getValidatedParts(String part1, String part2, String part3) {
        // A full first block with the second block all one digit, e.g. "111" + "11" + "2345",
        // gives "" or, with keepLast4, "2345".
        if (part1.length() == 3 && (part1 + part2).matches("(.)\\1*")) {
            if(forceKeepLast4) {
                return part3;
            } else {
                return "";
            }
        } else if (part1.length() == 0 && (part2.length() == 0 || part2.length() == 1)) {
            return part2 + part3;
        } else if (part1.length() == 0 && (part2.length() == 2 && part2.matches("(.)\\1*"))) {
            return part3;
        } else if (part1.length() == 3 && part1.matches("(.)\\1*")) {
            return part2 + part3;
        } else {
            return part1 + part2 + part3;
        }
    }
}
