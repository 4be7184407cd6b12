package org.drareza.curl.module.distance;

import java.util.Base64;
import java.util.BitSet;
import java.util.HashMap;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.DistanceModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

/**
 * This class measures the similarity between two bit set using dice coefficient algorithm.
 */
public class DiceCoefficientDistance extends AbstractModule implements DistanceModule {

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
        // The threshold is compared against the raw coefficient in 0..1, not the 0..100 result,
        // and must be stored as a Double.
        dblThreshold =  (double)properties.getOrDefault("diceCoefficientThreshold",0.0);
        multipleValues = (boolean)properties.getOrDefault("multipleValues",false);
    }

    @Override
    public double process(Object parValue1, Object parValue2) throws ErrorException, WarningException {
        try {
            multipleValues=(boolean) properties.getOrDefault("multipleValues",false);
            // Whitespace-only input counts as empty.
            if ((parValue1 == null) || (parValue1.toString().trim().length() <= 0))
                return -1;
            if ((parValue2 == null) || (parValue2.toString().trim().length() <= 0))
                return -1;

            // In set mode each side is split into items, and each pair is compared by this module
            // in single-value mode.
            if (multipleValues)
            {
                SetDistance setDistance = new SetDistance();
                propertiesHashMap.put("disObj", this);
                setDistance.init(propertiesHashMap);
                return setDistance.process(parValue1, parValue2);
            }else{
                // Decode bloom filters
                BitSet bitSet1 = BitSet.valueOf(Base64.getDecoder().decode(
                        parValue1.toString()));
                // BitSet.valueOf reads the bytes little-endian, so bit 0 is the lowest bit of the
                // first byte. Invalid Base64 throws and ends up as -1 below.
                BitSet bitSet2 = BitSet.valueOf(Base64.getDecoder().decode(
                        parValue2.toString()));

                return distance(bitSet1, bitSet2);

            }


        } catch (Exception e) {
            // Any exception, including one from SetDistance, is reported as -1.
            return -1;
        }
    }

    /**
     * This method takes two bit set and apply dice coefficient algorithm over them. Checks same 1 in both
     * bit set and than apply following :
     * (2.0 * (common 1's)) / (Total 1 of first bit set + Total 1 of second bit set)
     *
     * @param sr  bitset consisting of bloom filters
     * @param slr bitset consisting of bloom filters
     * @return Result of dice coefficient algorithm over bit set
     */
    private double distance(BitSet sr, BitSet slr)
    {
        double result = 0.0;
        int hitsRecord = 0;
        int hitsLinkedRecord = 0;
        int hitsSimilar = 0;

        // Find maximum length of both bit set.
        int maxLength = Math.max(sr.length(), slr.length());

        for (int i = 0; i < maxLength; i++)
        {
            if (sr.get(i))
                hitsRecord++;

            if (slr.get(i))
                hitsLinkedRecord++;

            if (slr.get(i) && sr.get(i))
                hitsSimilar++;

        }

        // This guards the 0/0 case when both sets are empty; one empty side would give 0 anyway.
        if (hitsRecord == 0 || hitsLinkedRecord == 0)
            return 0.0;

        result = 2.0 * hitsSimilar;
        // Example: 3 bits set in the first, 5 in the second, 2 shared gives 2*2/8 = 0.5, which is
        // returned as 50.
        result /= (hitsRecord + hitsLinkedRecord);

        // A coefficient below the threshold returns 0 instead of being scaled.
        if (result < dblThreshold)
            return 0;

        return result * 100.0;
    }
}
