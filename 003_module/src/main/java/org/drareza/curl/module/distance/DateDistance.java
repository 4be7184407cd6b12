package org.drareza.curl.module.distance;

import com.mysql.jdbc.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.drareza.curl.module.api.AbstractModule;
import org.drareza.curl.module.api.DistanceModule;
import org.drareza.curl.module.api.exception.ErrorException;
import org.drareza.curl.module.api.exception.WarningException;

public class DateDistance extends AbstractModule implements DistanceModule {

    private int window;
    public boolean multipleValues = false;
    HashMap<String, Object> propertiesHashMap=null;

    /**
     * Constructor
     */
    public DateDistance() {

    }

    /**
     * Initializes distance module
     *
     * @param properties
     * @throws ErrorException
     */
    @Override
    public void init(HashMap<String, Object> properties) throws ErrorException {
        propertiesHashMap=properties;
        super.init(properties);
        // The window is in whole days and must be stored as an Integer or the cast throws. The
        // default 0 scores 100 only for the same calendar day.
        window = (int)properties.getOrDefault("window", 0);
        multipleValues = (boolean)properties.getOrDefault("multipleValues", false);
    }

    /**
     * Calculate the distance between 2 dates with the specified window parameter.
     *
     * @param parValue1 Object that contains a string that represents a date in the following format yyyyMMdd
     * @param parValue2 Object that contains a string that represents a date in the following format yyyyMMdd
     * @return a double distance is equal to 100 when the delta between d2 and d1 is smaller or equal to window, 0 if
     * the delta is greater than the window and -1 if a value is empty or there is a parsing error
     * @throws ErrorException
     * @throws WarningException
     */
    @Override
    public double process(Object parValue1, Object parValue2) throws ErrorException, WarningException {

        multipleValues = (boolean)properties.getOrDefault("multipleValues", false);

        // This check runs before the set branch, so empty input gives -1 in both single and set
        // mode.
        if (parValue1 == null || parValue2 == null || StringUtils.isNullOrEmpty(parValue1.toString()) || StringUtils.isNullOrEmpty(parValue2.toString())) return -1;

        String str1 = parValue1.toString();
        String str2 = parValue2.toString();

        if(multipleValues)
        {
            SetDistance setDistance=new SetDistance();
            propertiesHashMap.put("disObj", this);
            setDistance.init(propertiesHashMap);
            return setDistance.process(str1, str2);
        }else{
            try
            {
                // SimpleDateFormat is not thread-safe, so a new parser is built per call. It is
                // lenient by default, so an out-of-range month or day rolls over instead of
                // failing.
                SimpleDateFormat dateParser = new SimpleDateFormat("yyyyMMdd");

                return distance(dateParser.parse(str1),dateParser.parse(str2),window);

            }catch (Exception ex){
                // An unparseable date is reported as -1, the same as empty input.
                ex.printStackTrace();
                return -1;
            }
        }


    }

    private double distance(Date d1,Date d2,int window)
    {
        // 1000*60*60*24 = 86,400,000 ms per day. Both dates parse at local midnight, so the gap is
        // rounded to whole days: across a daylight-saving change 23 or 25 hours count as 1 day.
        int diff = Math.abs((int) Math.round((d2.getTime() - d1.getTime()) / (1000.0 * 60 * 60 * 24)));

        // The bound is inclusive: with window 2, dates 2 days apart score 100.
        if (diff <=window)
            return 100;

        return 0;
    }
}
