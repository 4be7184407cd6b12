package org.drareza.curl.module.normalization;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.NameHelper;
import org.drareza.curl.module.common.NormaliserSplitter;

/**
 * Normalize the last 4 digits of social security numbers and return a string of up to 4 characters
 * <p>
 * Invalid SSN:
 * <ul>
 * <li> null or empty U+0000
 * <li> last 4 digits made of a single repeated digit
 * <li> numbers listed in the common resource, when common removal is enabled
 * </ul>
 */
public class SSN4Normalizer extends SSNNormalizer implements SingleValueModule {
    /**
     * Initialize the module, please see api for more details.
     * Setup the common resource
     * @param properties A map of strings to objects that the module might need in order to behave
     * @throws ErrorException
     */
    public void init(HashMap<String,Object> properties) throws ErrorException
    {
        // This runs SSNNormalizer.init, which also reads keepLast4. The resource name must be
        // assigned after it, or the parent's value would win.
        super.init(properties);

        commonResourceFileName = "/commonSSN4.txt";
    }
    /**
     * @param inSSN  Social Security number
     * @return Normalized last 4 digits of social Security Number or an empty string
     * @throws WarningException
     */
    public String process(String inSSN) throws WarningException {
        try {
            // if it is null or empty
            if (StringUtils.isBlank(inSSN)) {
                return "";
            }
            // The flag is cleared before super.process runs, so the input is split only once,
            // here, and not again by the parent.
            if(multipleValues){
                multipleValues = false;
                String str = NormaliserSplitter.process(inSSN, this, splitter);
                multipleValues = true;
                return str;
            }

            // Formatting
            inSSN = super.process(inSSN);
            // The parent returns "" for rejected numbers and short strings unchanged. Anything
            // under 4 digits is passed through, which also keeps the substring below in range.
            if (inSSN.length() < 4) {
                return inSSN;
            }
            // Keeps the rightmost four, e.g. "123456789" gives "6789".
            inSSN = inSSN.substring(inSSN.length() - 4);
            // The last four can be one repeated digit even when the whole number was not, e.g.
            // "123450000" gives "0000", which is rejected.
            if (inSSN.matches("(.)(\\1)*")) {
                return "";
            }
            // Validation
            if (!rmCommon || !NameHelper.containsCommonName(inSSN, commonResourceFileName)) {
                return inSSN;
            } else {
                return "";
            }
        } catch (Exception e) {
            // This also catches a WarningException from the parent and wraps it again.
            throw new WarningException(String.format("Could not parse SSN4"), e);
        }
    }

}
