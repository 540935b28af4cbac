/*
 * Persists app settings in the private "af4_settings" SharedPreferences file: per-feed
 * last-success timestamps, a hemisphere value, the last known location, a from/to time pair and a
 * probability level. The timestamps pair with the static refresh intervals, so callers such as
 * WorldMapManager can decide whether a saved download is still fresh. Every setter commits
 * synchronously, so the value is on disk before the call returns.
 */
package com.lannorix.auroraforecast.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.HashMap;
import java.util.Map;

public class AF4Settings {
    SharedPreferences       mPreferences;

    /**
     * Refresh interval in milliseconds for each data key. For example, 5 * 60 * 1000 = 300000 ms
     * (5 minutes) and 150 * 1000 = 150000 ms (2.5 minutes).
     */
    final static Map<String, Integer> FREQ_MILLIS_SETTING = new HashMap<>();

    static {
        FREQ_MILLIS_SETTING.put( "FORECAST_3_DAY", 5 * 60 * 1000);
        FREQ_MILLIS_SETTING.put( "KP_3_HOURS", 10 * 60 * 1000);
        FREQ_MILLIS_SETTING.put( "SHORT_FORECAST", 5 * 60 * 1000);
        FREQ_MILLIS_SETTING.put( "LONG_FORECAST", 60 * 60 * 1000);
        FREQ_MILLIS_SETTING.put( "NOW_CAST", 30 * 60 * 1000);
        FREQ_MILLIS_SETTING.put( "SOLARWIND_SPEED", 5 * 60 * 1000);
        FREQ_MILLIS_SETTING.put( "NOW_WORLDMAP_CAST", 5 * 60 * 1000);
        FREQ_MILLIS_SETTING.put( "FORECAST_30MIN_IMAGE_NORTH", 150 * 1000);
        FREQ_MILLIS_SETTING.put( "FORECAST_30MIN_IMAGE_SOUTH", 150 * 1000);
    }

    public AF4Settings(Context context) {
        mPreferences = context.getSharedPreferences(
                "af4_settings", Context.MODE_PRIVATE);
    }

    private void save(String key, long value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    private void save(String key, int value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Returns 0 for a key that was never saved, so the first freshness check (0 + interval against
     * the current epoch time) always finds the data stale.
     */
    public long getLastSuccessTime(String key) {
        return mPreferences.getLong(key, 0);
    }

    /**
     * The key must be present in FREQ_MILLIS_SETTING. For any other key, get returns null and
     * unboxing it to long throws NullPointerException.
     */
    public long getFrequencyTimeMillis(String key) {
        return FREQ_MILLIS_SETTING.get(key);
    }

    public void setLastSuccessTime(String key, long value) {
        save(key, value);
    }

    public int getHemi() {
        return mPreferences.getInt("saved_hemi", 0);
    }

    public void setHemi(int hemi) {
        save("saved_hemi", hemi);
    }

    /**
     * SharedPreferences stores no doubles, so each coordinate is saved as its 64-bit IEEE pattern
     * and getLastKnownLocation restores it bit for bit.
     */
    public void setLastKnownLocation(double latitude, double longitude) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong("LAST_KNOWN_LAT", Double.doubleToRawLongBits(latitude));
        editor.putLong("LAST_KNOWN_LON", Double.doubleToRawLongBits(longitude));
        editor.commit();
    }

    public Location getLastKnownLocation() {
        Location location = new Location("dummyprovider");
        // an out-of-range default of 1000.0 marks a location that was never stored
        location.setLatitude(Double.longBitsToDouble(mPreferences
                        .getLong(
                                "LAST_KNOWN_LAT",
                                Double.doubleToLongBits(1000.0))));

        location.setLongitude(Double.longBitsToDouble(mPreferences
                        .getLong(
                                "LAST_KNOWN_LON",
                                Double.doubleToLongBits(1000.0))));

        return location;
    }

    public void setFromTime(String from_timeset){
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("FROM_TIMESET", from_timeset);
        editor.commit();
    }

    public void setToTime(String to_timeset) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("TO_TIMESET", to_timeset);
        editor.commit();
    }

    /**
     * Returns an empty string when no from time has been saved.
     */
    public String getFromTime(){
        return mPreferences.getString("FROM_TIMESET","");
    }

    public String getToTime(){
        return mPreferences.getString("TO_TIMESET","");
    }

    public void setProbability(int probability) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("PROBABILITY_LEVEL_SET", probability);
        editor.commit();
    }
    /**
     * Returns 37 when no level has been saved.
     */
    public final int getProbability() {
        return mPreferences.getInt("PROBABILITY_LEVEL_SET", 37);
    }



}
