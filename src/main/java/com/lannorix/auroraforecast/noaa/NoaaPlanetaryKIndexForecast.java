/*
 * Gson model for one forecast row that pairs a "time_tag" string with an integer "kp". The getters
 * just return the public fields.
 */
package com.lannorix.auroraforecast.noaa;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NoaaPlanetaryKIndexForecast {

    @SerializedName("time_tag")
    @Expose
    public String time_tag;
    @SerializedName("kp")
    @Expose
    public int kp;

    public String getTimeTag() {
        return this.time_tag;
    }

    public int getKp() {
        return this.kp;
    }
}
