package org.drareza.curl.module.distance;

import java.util.HashMap;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.DistanceModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * This module calculate the distance between two object in terms on how are they exactly.
 */
public class ExactMatchDistance extends AbstractModule implements DistanceModule {

    public boolean multipleValues = false;
    HashMap<String, Object> propertiesHashMap=null;

    /**
     * Initialize the distance module.
     *
     * @param properties the set of properties of the module
     * @throws ErrorException Error Exception with the proper code string
     */
    @Override
    public void init(HashMap<String, Object> properties) throws ErrorException{
        propertiesHashMap=properties;
        super.init(properties);
        multipleValues = (boolean)properties.getOrDefault("multipleValues", false);
    }

    /**
     * Calculating the exact match distance between two strings. The value of the distance between two objects is 100 in case
     * that they are the same and 0 otherwise.
     *
     * @param parValue1 first object
     * @param parValue2 second object
     * @return the value of distance
     * @throws ErrorException   Custom Exception with the proper code string
     * @throws WarningException Custom Exception with the proper code string
     */
    @Override
    public double process(Object parValue1, Object parValue2) throws ErrorException, WarningException{
        multipleValues = (boolean)properties.getOrDefault("multipleValues", false);
        // Whitespace-only input gives -1, but non-empty values are compared untrimmed, so "a" and
        // "a " score 0.
        if ((parValue1 == null) || (parValue1.toString().trim().length() <= 0))
            return -1;
        if ((parValue2 == null) || (parValue2.toString().trim().length() <= 0))
            return -1;

        String str1=parValue1.toString();
        String str2= parValue2.toString();

        // In set mode each side is split into items, and each pair is compared by this module in
        // single-value mode.
        if(multipleValues)
        {
            SetDistance setDistance=new SetDistance();
            propertiesHashMap.put("disObj", this);
            setDistance.init(propertiesHashMap);
            return setDistance.process(str1, str2);
        }
        // This is a case-sensitive comparison that yields only 100 or 0. SetDistance counts a pair
        // as shared only on exactly 100.
        if (str1.equals(str2)) {

            return 100;
        }
        return 0;
    }
}
