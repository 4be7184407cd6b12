package org.drareza.curl.module.normalization;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.common.AddressHelper;
import org.drareza.curl.module.common.NormaliserSplitter;

/**
 * Normalize State and return a two character code
 * <p>
 * Invalid State:
 * <ul>
 * <li>Remove any nonalphabetic character
 * <li>empty U+0000
 * </ul>
 */
public class StateNormalizer extends AbstractModule implements SingleValueModule {
    /**
     * @param inState State name
     * @return State code, or the uppercased input when no state code is found
     */
    public String process(String inState) throws ErrorException {
        try {

            if (StringUtils.isBlank(inState)) {
                return "";
            }
            // The flag is cleared so the splitter's calls back into process treat each piece
            // singly. It is restored afterwards.
            if(multipleValues){
                multipleValues = false;
                String str = NormaliserSplitter.process(inState, this, splitter);
                multipleValues = true;
                return str;
            }
            // Split by delimiters and whitespace
            ArrayList<String> parts = new ArrayList<String>(Arrays.asList(inState.split("[(,|;|#)\\s]+")));
            // Try the last two parts joined first
            if (parts.size() > 1) {
                // Joining the last two parts lets two-word names be looked up, e.g. "New York" is
                // looked up as "NEWYORK".
                String st = parts.get(parts.size() - 2) + parts.get(parts.size() - 1);
                st = st.replaceAll("[^A-Za-z]", "").toUpperCase();
                st = AddressHelper.getStateCode(st);
                // A blank code from the lookup counts as no match, and the next attempt runs.
                if (!StringUtils.isBlank(st)) {
                    return st;
                }
            }
            // Then try the last part alone
            if (parts.size() > 0) {
                String st = parts.get(parts.size() - 1);
                st = st.replaceAll("[^A-Za-z]", "").toUpperCase();
                st = AddressHelper.getStateCode(st);
                if (!StringUtils.isBlank(st)) {
                    return st;
                }
            }

            // Default return uppercase
            return inState.toUpperCase();
        } catch (ErrorException e) {
            throw new ErrorException(String.format("There is in error exception in the City normalizer"), e);

        }
    }
}
