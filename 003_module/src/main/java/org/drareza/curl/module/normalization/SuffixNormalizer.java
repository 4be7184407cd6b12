package org.drareza.curl.module.normalization;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.NameHelper;
import org.drareza.curl.module.common.NormaliserSplitter;

/**
 * Normalize the suffix name for a person and return a capitalized string
 * <p>
 * Invalid suffix:
 * <ul>
 * <li>Remove any nonalphabetic character
 * <li>Common names are discarded
 * <li>empty U+0000
 * </ul>
 */
public class SuffixNormalizer extends AbstractModule implements SingleValueModule {

    /**
     * Normalize the suffix name for a person and return a capitalized string
     * @param inSuffix Name suffix
     * @return Normalized suffix name or empty string
     * @throws WarningException
     */
    public String process(String inSuffix) throws WarningException {
        try {
            if(StringUtils.isBlank(inSuffix)){
                return "";
            }

            // The flag is cleared so the splitter's calls back into process treat each piece
            // singly. It is restored afterwards.
            if(multipleValues){
                multipleValues = false;
                String str = NormaliserSplitter.process(inSuffix, this, splitter);
                multipleValues = true;
                return str;
            }
            inSuffix = inSuffix.toUpperCase();
            // The common check runs on the uppercased input before non-letters are removed, so
            // "JR." and "JR" are checked as different strings.
            if (NameHelper.containsCommonName(inSuffix)) {
                return "";
            }
            if (StringUtils.isBlank(inSuffix)) {
                return "";
            }
            // The result can be empty when the input has no ASCII letters, e.g. "123" gives "".
            return inSuffix.replaceAll("[^A-Za-z]", "").toUpperCase();
        }catch (Exception e){
            throw new WarningException(String.format("Could not parse Suffix"),e);
        }
    }
}
