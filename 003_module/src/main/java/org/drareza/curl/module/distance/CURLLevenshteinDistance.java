/*
 * Scores two values by normalised Levenshtein edit distance on a 0 to 100 scale, or returns -1
 * when either is null or its text is empty. With multipleValues set, the values are treated as
 * sets and passed to a new SetDistance. That SetDistance calls back into this module, through the
 * "disObj" property, for each item pair.
 */
package org.drareza.curl.module.distance;

import com.mysql.jdbc.StringUtils;

import java.util.HashMap;

import org.apache.commons.text.similarity.LevenshteinDistance;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.DistanceModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

public class CURLLevenshteinDistance extends AbstractModule implements DistanceModule {
    public boolean multipleValues = false;
    HashMap<String, Object> propertiesHashMap=null;
    @Override
    public void init(HashMap<String, Object> properties) throws ErrorException {
        propertiesHashMap=properties;
        super.init(properties);
        multipleValues = (boolean)properties.getOrDefault("multipleValues", false);
    }

    @Override
    public double process(Object parValue1, Object parValue2) throws ErrorException, WarningException{
        multipleValues = (boolean)properties.getOrDefault("multipleValues", false);
        //Check null or empty
        if( parValue1 != null && parValue2 != null && !StringUtils.isNullOrEmpty(parValue1.toString()) && !StringUtils.isNullOrEmpty(parValue2.toString())) {
            if(multipleValues)
            {
                SetDistance setDistance=new SetDistance();
                // The put goes into the map given to init, so this entry stays in the caller's map
                // after the call returns.
                propertiesHashMap.put("disObj", this);
                setDistance.init(propertiesHashMap);
                return setDistance.process(parValue1, parValue2);
            }
            else
                return distance(parValue1.toString(), parValue2.toString());
        }
        return -1;
    }

    /**
     * Both strings are non-empty when this runs, so the longer length is never zero. For example,
     * kitten against sitting needs 3 edits over a longer length of 7, giving (1 - 3/7) * 100,
     * about 57.1.
     */
    private double distance(String s1, String s2)
    {
        // 1 - distance / longer length, as 0..100 (100 = identical)
        return (1 - (double) LevenshteinDistance.getDefaultInstance().apply(s1, s2) / Math.max(s1.length(), s2.length())) * 100;
    }
}
