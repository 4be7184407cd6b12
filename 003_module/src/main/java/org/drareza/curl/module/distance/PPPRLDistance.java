/*
 * Treats each value as Base64 text and decodes it to bytes, which Converter.bytesToLong turns into
 * an array of longs. process returns 100 as soon as any long from the first array equals any long
 * from the second, and 0 otherwise. Null or blank input gives 0 rather than -1.
 */
package org.drareza.curl.module.distance;

import java.util.Base64;
import java.util.HashMap;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.DistanceModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.common.Converter;

public class PPPRLDistance extends AbstractModule implements DistanceModule {
    protected Base64.Decoder decode;

    @Override
    public void init(HashMap<String, Object> properties) throws ErrorException {
        super.init(properties);
        // init must run before process, because process uses this decoder.
        decode = Base64.getDecoder();
    }

    @Override
    public double process(Object parValue1, Object parValue2) {
        if ((parValue1 == null) || (parValue1.toString().trim().length() <= 0))
            return 0.0;
        if ((parValue2 == null) || (parValue2.toString().trim().length() <= 0))
            return 0.0;

        String str1=parValue1.toString();
        String str2= parValue2.toString();

        // Text that is not valid Base64 makes the decoder throw IllegalArgumentException, and
        // nothing here catches it.
        long[] parValue1Long = Converter.bytesToLong(decode.decode(str1));
        long[] parValue2Long = Converter.bytesToLong(decode.decode(str2));

        for (int i = 0; i < parValue1Long.length; i++) {
            for (int j = 0; j < parValue2Long.length; j++) {
                if (parValue1Long[i] == parValue2Long[j])
                    return 100.0;
            }
        }
        return 0.0;
    }

}
