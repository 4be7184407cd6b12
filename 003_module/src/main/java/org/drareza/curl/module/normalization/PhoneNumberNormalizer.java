package org.drareza.curl.module.normalization;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.NameHelper;
import org.drareza.curl.module.common.NormaliserSplitter;

/**
 * Normalize phone numbers and return a string of up to 10 characters
 * <p>
 * Any character other than 0-9 is removed first.
 * Invalid phone numbers:
 * <ul>
 * <li> null or empty U+0000
 * <li> numbers made of a single repeated digit
 * <li> any number where the parsing fails using  Google libphonenumber
 * <li> numbers listed in the common resource, when common removal is enabled
 * </ul>
 */
public class PhoneNumberNormalizer extends AbstractModule implements SingleValueModule {

    /**
     * Initialize the module, please see api for more details.
     * Setup the common resource
     * @param properties A map of strings to objects that the module might need in order to behave
     * @throws ErrorException
     */
    public void init(HashMap<String,Object> properties) throws ErrorException {
        super.init(properties);

        commonResourceFileName = "/commonPhoneNumber.txt";
    }

    /**
     * @param inPhone  Phone Number in any given format
     * @return Normalized Phone Number  invalid numbers return an empty string
     * @throws WarningException
     */
    public String process(String inPhone) throws WarningException {
        try {

            if (StringUtils.isBlank(inPhone)) {
                return "";
            }
            // The flag is cleared while the splitter runs, so its calls back into process treat
            // each piece as a single value instead of splitting again. It is set back once the
            // joined result is returned.
            if(multipleValues){
                multipleValues = false;
                String str = NormaliserSplitter.process(inPhone, this, splitter);
                multipleValues = true;
                return str;
            }

            // Non-digits are stripped before the repeated-digit check, so "555-555-5555" becomes
            // "5555555555" and is rejected. Input with no digits becomes "", which the pattern
            // does not match, so it goes on to the parser.
            inPhone = inPhone.replaceAll("[^0-9]", "");
            if (inPhone.matches("(.)(\\1)*")) {
                return "";
            }
            // Get the instance of PhoneNumberUtil.
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            // Parse the phone number.
            Phonenumber.PhoneNumber ph;
            // "US" is the region used for numbers written without a country code.
            ph = phoneUtil.parse(inPhone, "US");

            // The national number is a long, so leading zeros are lost. leftPad never truncates,
            // so numbers longer than 10 digits are returned at full length.
            inPhone = String.valueOf(ph.getNationalNumber());
            // in case the number doesn't have 0 prefix add it
            inPhone = StringUtils.leftPad(inPhone, 10, '0');
            // The common list is only consulted when rmCommon is set, and it is matched against
            // the padded 10-digit form.
            if (!rmCommon || !NameHelper.containsCommonName(inPhone, commonResourceFileName)) {
                return inPhone;
            } else {
                return "";
            }
        } catch (NumberParseException e) {
            // if phone does not have an acceptable format throw an error
            throw new WarningException(String.format("Error cleaning phone number. Did not match number format"), e);
        }

    }


}
