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
 * Normalize zip codes to five digits
 */
public class ZipCodeNormalizer extends AbstractModule implements SingleValueModule {

    /**
     * Initialize the module, please see api for more details.
     * Setup the common resource
     * @param properties A map of strings to objects that the module might need in order to behave
     * @throws ErrorException
     */
    public void init(HashMap<String,Object> properties) throws ErrorException {
        super.init(properties);

        commonResourceFileName = "/commonZipCode.txt";
    }

    /**
     * @param inZipCode Zip Code
     * @return Normalized zip code or empty string in case is invalid
     * @throws WarningException
     */
    public String process(String inZipCode) throws WarningException {
        try {
            if(StringUtils.isBlank(inZipCode)){
                return "";
            }

            // The flag is cleared so the splitter's calls back into process treat each piece
            // singly. It is restored afterwards.
            if(multipleValues){
                multipleValues = false;
                String str = NormaliserSplitter.process(inZipCode, this, splitter);
                multipleValues = true;
                return str;
            }

            // normalize
            inZipCode = inZipCode.replaceAll("[^0-9]", "").toUpperCase();

            // validate
            if (StringUtils.isBlank(inZipCode)) {
                // Input that had no digits ends here as "".
                return "";
            }

            // Keeps the first five digits, so ZIP+4 "12345-6789" gives "12345". Shorter codes are
            // not padded, so "1234" stays "1234".
            if(inZipCode.length() > 5) {
                inZipCode = StringUtils.left(inZipCode, 5);
            }


            // check for common name as last step
            if (!NameHelper.containsCommonName(inZipCode, commonResourceFileName)) {
                // Unlike the other normalizers, the common list is checked whether or not rmCommon
                // is set.
                return inZipCode;
            } else {
                return "";
            }
        } catch (Exception e){
            throw new WarningException(String.format("Could not parse Suffix"),e);
        }
    }


}
