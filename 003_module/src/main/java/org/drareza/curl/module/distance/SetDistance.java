/*
 * Compares two delimited lists by splitting each on a literal separator and scoring item pairs
 * with a distance module taken from the "disObj" property. An item pair counts as a match only
 * when that module returns exactly 100. The "setDistanceType" property picks one of three rules:
 * any match (Low), shared pairs relative to the average list size (Medium), or shared pairs
 * covering the smaller list (High). process switches the item module to single-value mode for the
 * comparison and back to set mode afterwards.
 */
package org.drareza.curl.module.distance;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.DistanceModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;
import org.drareza.curl.module.common.ParameterValues;

/**
 * This module calculates the distance between two sets of values, comparing their items with an underlying distance module.
 */
public class SetDistance extends AbstractModule implements DistanceModule {

    /**
     * The item-level module; process throws ErrorException while it is null.
     */
    DistanceModule disObj = null;
    String splitter;
    String setDistanceType;

    @Override
    public void init(
            HashMap<String, Object> properties) throws ErrorException {

        super.init(properties);
        disObj = (DistanceModule)properties.getOrDefault("disObj",null);
        // The splitter is taken literally; String.split drops trailing empty items.
        splitter = (String)properties.getOrDefault("splitter",ParameterValues.Splitter);
        // The value is compared case-insensitively against High, Medium and Low, and any other
        // text makes process throw ErrorException.
        setDistanceType = (String)properties.getOrDefault("setDistanceType","Low");

    }

    @Override
    public double process(Object parValue1, Object parValue2) throws ErrorException, WarningException {
        if (disObj==null || properties==null)
            throw new ErrorException("Underlay distance module did not initialised or properties HashMap is not initialised ");

        //Making sure that the distance module was initialised before passing it to the set distance module
        properties.put("multipleValues",false);
        // Re-initialising with the flag off makes the item module score each pair directly instead
        // of building another SetDistance.
        disObj.init(properties);
        try {
            if (parValue1 == null || parValue1.toString().trim().length() <= 0 || parValue2 == null || parValue2.toString().trim().length() <= 0)
                return -1;

            String[] str1 = parValue1.toString().split(Pattern.quote(splitter));
            String[] str2 = parValue2.toString().split(Pattern.quote(splitter));

            if(setDistanceType.toLowerCase().equals("High".toLowerCase()))
            {
                return High(str1, str2);
            }else if(setDistanceType.toLowerCase().equals("Medium".toLowerCase())){

                return Medium(str1, str2);
            }else if(setDistanceType.toLowerCase().equals("low".toLowerCase())){

                return Low(str1, str2);
            }else{
                throw new ErrorException("Did not select the level of distance type correctly");
            }
        } finally {
            // The item module gets its set mode back for the next pair of values.
            properties.put("multipleValues", true);
            disObj.init(properties);
        }

    }

    public double Low(String[] str1, String[] str2) throws ErrorException, WarningException
    {
        for (String str1Val : str1) for (String str2Val : str2) if (disObj.process(str1Val, str2Val) == 100) return 100.0;
        return 0;
    }

    public double Medium(String[] str1, String[] str2) throws ErrorException, WarningException
    {
        int noOfSharedItem = sharedItem(str1, str2);
        // Counts matching pairs, not distinct items. For example, {a,b,c} against {b,c} has 2
        // shared pairs over an average size of 2.5, which gives 80.
        double ave = (str1.length + str2.length) / 2.0;
        return (noOfSharedItem / ave) * 100;
    }

    /**
     * For example, {a,b} against {a,b,c} has 2 shared pairs, which reaches the smaller size of 2,
     * so the result is 100.
     */
    public double High(String[] str1, String[] str2) throws ErrorException, WarningException {

        int noOfSharedItem = sharedItem(str1, str2);
        return noOfSharedItem >= Math.min(str1.length, str2.length) ? 100 : 0;
    }

    public int sharedItem(String[] str1, String[] str2) throws ErrorException, WarningException {
        int noOfSharedItem = 0;
        for (String str1Val : str1)
        {
            for (String str2Val : str2)
            {
                // If both items are similar count them as a shared item.
                if (disObj.process(str1Val, str2Val) == 100)
                    noOfSharedItem++;
            }
        }
        return noOfSharedItem;
    }
}
