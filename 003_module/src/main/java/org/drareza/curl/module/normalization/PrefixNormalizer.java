package org.drareza.curl.module.normalization;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.NormaliserSplitter;

/**
 * Normalize the prefix name for a person and return a capitalized string
 * <p>
 * Invalid prefix:
 * <ul>
 * <li>Remove any nonalphabetic character
 * <li>empty U+0000
 * </ul>
 */
public class PrefixNormalizer extends AbstractModule implements SingleValueModule {
    /**
     * @param inPrefix Name prefix
     * @return Normalized prefix or empty string in case is blank
     */
    public String process(String inPrefix) throws WarningException {
        try {

            if (StringUtils.isBlank(inPrefix)) {
                return "";
            }
            // The flag is cleared so the splitter's calls back into process handle each piece
            // singly. It is restored afterwards.
            if(multipleValues){
                multipleValues = false;
                String str = NormaliserSplitter.process(inPrefix, this, splitter);
                multipleValues = true;
                return str;
            }
            inPrefix = inPrefix.toUpperCase();

            // Only ASCII letters survive, e.g. "Dr." gives "DR". Letters outside A-Z after
            // uppercasing, such as accented ones, are dropped.
            return inPrefix.replaceAll("[^A-Za-z]", "").toUpperCase();

        } catch (Exception e) {

            throw new WarningException(String.format("Could not parse Prefix"), e);
        }
    }
}
