package org.drareza.curl.module.normalization;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.common.NormaliserSplitter;

/**
 * Normalize String by removing any space and capitalize it
 */
public class StringNormalizer extends AbstractModule implements SingleValueModule {

    /**
     * @param s String we want to normilize
     * @return Normalized String
     * @throws ErrorException
     */
    public String process(String s) throws ErrorException {
        try {
            // There is no blank check here. A null input without splitting fails in replaceAll and
            // is rethrown as ErrorException.
            if(multipleValues){
                multipleValues = false;
                String str = NormaliserSplitter.process(s, this, splitter);
                multipleValues = true;
                return str;
            }

            // All whitespace is removed, including inside the value, e.g. "a b" gives "AB".
            return s.replaceAll("\\s", "").toUpperCase();
        } catch (Exception e) {
            throw new ErrorException(String.format("There is in error exception in the State Normaliser normalizer"), e);
        }
    }
}
