/*
 * Keeps only the last "count" characters of a value.
 */
package org.drareza.curl.module.customization;

import java.util.HashMap;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.SingleValueModule;
import org.drareza.curl.module.api.exception.ErrorException;

public class RightCustomizer extends AbstractModule implements SingleValueModule {
    private int  count;

    public void init(HashMap<String, Object> properties) throws ErrorException {
        super.init(properties);
        // The "count" property must hold an Integer.
        count = (Integer) properties.get("count");
    }

    @Override
    public String process(String value) {
        // Null values and values no longer than count are returned as is; "ABCDEF" with count 2
        // starts at index 4 and gives "EF".
        if (value != null && value.length() > count) {
            return value.substring(value.length() - count);
        }
        return value;
    }
}
