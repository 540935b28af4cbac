/*
 * Formats the current time in the GMT zone with the given SimpleDateFormat pattern, building a new
 * formatter on each call.
 */
package com.lannorix.auroraforecast.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Time {

    public static String utcTime(String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        return sdf.format(new Date());
    }
}
