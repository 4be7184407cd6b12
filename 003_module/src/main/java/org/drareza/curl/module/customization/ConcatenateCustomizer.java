/*
 * Joins the values stored under "variable1" to "variableN", where N is the map's size, in numeric
 * order and with no separator. Depending on ignore_null, a blank value either makes the whole
 * result "" or is skipped.
 */
package org.drareza.curl.module.customization;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.MultiValueModule;
import org.drareza.curl.module.api.exception.ErrorException;

public class ConcatenateCustomizer extends  AbstractModule implements MultiValueModule{
    private boolean ignore_null;

    public void init(HashMap<String, Object> properties) throws ErrorException {
        super.init(properties);
        // Defaults to false; a value given for "ignore_null" must be a Boolean for this cast to
        // work.
        ignore_null = (Boolean) properties.getOrDefault("ignore_null", false);
    }

    public String process(HashMap<String,String> values) {
        StringBuilder value = new StringBuilder();
        // With variable1 "AB", variable2 "" and variable3 "C", the result is "ABC" when
        // ignore_null is true and "" when it is false.
        for (int i=0; i < values.size(); i++) {
            if (StringUtils.isBlank(values.get(String.format("variable%1$d", i + 1))))
            {
                if (!ignore_null)
                    return "";
            }
            else
            {
                if (StringUtils.isEmpty(value))
                    value.append( values.get(String.format("variable%1$d", i + 1)));
                else
                    value.append(values.get(String.format("variable%1$d", i + 1)));
            }
        }
        return value.toString();
    }
}
