/*
 * Static helpers that prefix messages with a fixed debug tag and write them through one log4j
 * logger at info level. The public overloads build the text, and the private overload drops blank
 * text before logging. Each method catches any exception and logs it at error level instead of
 * passing it to the caller.
 */
package org.drareza.curl.module.common;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * this provides common log recording capacility to allow log recording control
 * whatever we want.
 */
public class LogRecorder {

    private static final Logger log = Logger.getLogger(LogRecorder.class);
    public static void WriteLog(String type, Object message) {
        try {
            WriteLog("DEBUG-LOG : " + type + "  " + message.toString());
        } catch (Exception e) {
            log.error("DEBUG-LOG : ERROR IN LOG CLASS ----->" + e.getMessage(), e);
        }
    }
    
    public static void WriteLog(String type, String message, double[] arr) {
        try {
            String tmp = "";
            // A null array adds nothing; otherwise each value is appended after two spaces, so
            // {1.0, 2.5} adds "  1.0  2.5".
            if (arr != null) {
                for (int i = 0; i < arr.length; i++)
                    tmp += "  " + arr[i];
            }
            WriteLog("DEBUG-LOG : " + type + "  " + message.toString()
                    + tmp);
        } catch (Exception e) {
            log.error("DEBUG-LOG : ERROR IN LOG CLASS ----->" + e.getMessage(), e);
        }
    }
    private static void WriteLog(String message) {
        try {
            if (StringUtils.isBlank(message)) return;
            log.info(message);
        } catch (Exception e) {
            log.error("DEBUG-LOG : ERROR IN LOG CLASS ----->" + e.getMessage(), e);
        }
    }
    
}
