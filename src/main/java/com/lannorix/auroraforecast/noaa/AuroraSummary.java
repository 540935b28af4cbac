/*
 * Gson model for a JSON object whose "gf" array holds forecast entries, each with a date string,
 * an integer kp and an integer type. The @Expose marks matter only when Gson is built with
 * excludeFieldsWithoutExposeAnnotation.
 */
package com.lannorix.auroraforecast.noaa;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AuroraSummary {
    @SerializedName("gf")
    @Expose
    public List<GeomagneticForecast> gf;

    public static class GeomagneticForecast {
        @SerializedName("dt")
        @Expose
        public String date;
        @SerializedName("kp")
        @Expose
        public int kp;
        @SerializedName("type")
        @Expose
        public int type;

        @Override
        public String toString() {
            return "GF {" +
                    "date='" + date + '\'' +
                    ", kp=" + kp +
                    ", type=" + type +
                    '}';
        }
    }
}
