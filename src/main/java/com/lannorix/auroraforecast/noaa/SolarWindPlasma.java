/*
 * Gson model for one solar wind record. Every field, including density, speed, temperature and the
 * magnetic components, is kept as a String, so callers must parse numbers themselves. A key absent
 * from the JSON leaves its field null.
 */
package com.lannorix.auroraforecast.noaa;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SolarWindPlasma {
    @SerializedName("time_tag")
    @Expose
    public String time_tag;
    @SerializedName("density")
    @Expose
    public String density;
    @SerializedName("speed")
    @Expose
    public String speed;
    @SerializedName("temperature")
    @Expose
    public String temperature;

    @SerializedName("bx_gsm")
    @Expose
    public String bx_gsm;
    @SerializedName("by_gsm")
    @Expose
    public String by_gsm;
    @SerializedName("bz_gsm")
    @Expose
    public String bz_gsm;
    @SerializedName("bt")
    @Expose
    public String bt;

    @SerializedName("lon_gsm")
    @Expose
    public String lon_gsm;
    @SerializedName("lat_gsm")
    @Expose
    public String lat_gsm;
}
