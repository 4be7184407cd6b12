package org.drareza.curl.module.distance;

import java.util.HashMap;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.DistanceModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * This class measures the similarity between two bit set using dice coefficient algorithm.
 * Input values in String format
 */
public class DiceCoefficientDistanceString extends AbstractModule implements DistanceModule {

    protected double dblThreshold = 0.0;
    public boolean multipleValues = false;
    HashMap<String, Object> propertiesHashMap=null;
    /**
     * @param properties The set of properties of the module
     * @throws ErrorException Error Exception with the proper code string
     */
    @Override
    public void init(HashMap<String, Object> properties) throws ErrorException {
        propertiesHashMap=properties;
        super.init(properties);
        dblThreshold =  (double)properties.getOrDefault("diceCoefficientThreshold",0.0);
        multipleValues = (boolean)properties.getOrDefault("multipleValues",false);
    }

    @Override
    public double process(Object parValue1, Object parValue2) throws ErrorException, WarningException {
        String sr = String.valueOf(parValue1);
        String slr = String.valueOf(parValue2);
        multipleValues=(boolean) properties.getOrDefault("multipleValues",false);

        // Whitespace-only input counts as empty.
        if ((parValue1 == null) || (parValue1.toString().trim().length() <= 0))
            return -1;
        if ((parValue2 == null) || (parValue2.toString().trim().length() <= 0))
            return -1;

        multipleValues=(boolean) properties.getOrDefault("multipleValues",false);

        // In set mode each side is split into items, and each pair is compared by this module in
        // single-value mode.
        if(multipleValues)
        {
            SetDistance setDistance=new SetDistance();
            propertiesHashMap.put("disObj", this);
            setDistance.init(propertiesHashMap);
            return setDistance.process(sr, slr);
        }else {
            return distance(sr, slr);
        }
    }

    /**
     * This method takes two strings and apply dice coefficient algorithm over them. Checks same '1' in both
     * String and than apply following :
     * (2.0 * (common 1's)) / (Total 1 of first String + Total 1 of second String)
     *
     * @param sr  string consisting of bloom filters
     * @param slr string consisting of bloom filters
     * @return Result of dice coefficient algorithm over the strings
     */
    private double distance(String sr, String slr)
    {
        int hitsRecord = 0;
        int hitsLinkedRecord = 0;
        int hitsSimilar = 0;

        // Find minimum length of both strings.
        int minLength = Math.min(sr.length(), slr.length());

        for (int i = 0; i < minLength; i++)
        {
            // Any character other than '1' counts as an unset bit.
            if (sr.charAt(i) == '1')
                hitsRecord++;

            if (slr.charAt(i) == '1')
                hitsLinkedRecord++;

            if (slr.charAt(i) == '1' &&  sr.charAt(i) == '1')
                hitsSimilar++;
        }

        // This guards the 0/0 case when neither string has a '1' in the compared prefix.
        if (hitsRecord == 0 || hitsLinkedRecord == 0)
            return 0.0;

        double result = 2.0 * hitsSimilar;
        // Example: "1100" against "1010" gives 2 ones each and 1 shared, so 2*1/4 = 0.5, which is
        // returned as 50.
        result /= (hitsRecord + hitsLinkedRecord);

        // A coefficient below the threshold returns 0 instead of being scaled.
        if (result < dblThreshold)
            return 0.0;

        return result * 100.0;
    }
}
