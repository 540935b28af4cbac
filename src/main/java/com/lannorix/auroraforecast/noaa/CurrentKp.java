/*
 * Plain holder, with no Gson annotations, for a day label and the Kp index both as received text
 * and as a float.
 */
package com.lannorix.auroraforecast.noaa;

public class CurrentKp {
    public String today;
    public String rawCurrentKpIdx;
    public float currentKpIdx;

    @Override
    public String toString() {
        return "CurrentKp{" + "today='" + today + '\'' + ", rawCurrentKpIdx='" + rawCurrentKpIdx + '\'' + ", currentKpIdx=" + currentKpIdx + '}';
    }
}
