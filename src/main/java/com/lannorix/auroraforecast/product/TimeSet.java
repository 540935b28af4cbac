/*
 * Holds an hour and minute of the day, stored in JSON under "Hour" and "Minute". AF4FcmService
 * reads the user's alert window from settings in this form and compares times through toInt.
 */
package com.lannorix.auroraforecast.product;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TimeSet implements Comparable<TimeSet> {
    @SerializedName("Hour")
    @Expose
    public int hour;
    @SerializedName("Minute")
    @Expose
    public int minute;

    public TimeSet(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public String toString() {
        return "TimeSet{" +
                "hour=" + hour +
                ", minute=" + minute +
                '}';
    }

    /**
     * Orders by hour first, then by minute; 9:05 sorts after 8:59 and before 9:30.
     */
    @Override
    public int compareTo(TimeSet o) {
        if (hour < o.hour) {
            return -1;
        } else if (hour > o.hour) {
            return 1;
        } else {
            if (minute > o.minute) {
                return 1;
            } else if (minute < o.minute) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Packs the time as hour*100+minute, so 9:05 gives 905; with minutes in 0..59 this keeps the
     * order of compareTo.
     */
    public int toInt() {
        return hour * 100 + minute;
    }
}
