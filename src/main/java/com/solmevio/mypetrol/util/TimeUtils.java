/*
 * Keeps a process-wide clock offset that is added to the device time, and formats timestamps for
 * display. A zero timestamp shows "N/A", a time with the same day-of-month within the last 24
 * hours shows "Today, hh:mm a", and anything else shows the full date.
 */
package com.solmevio.mypetrol.util;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    // offset added to the device clock
    private static long clockOffset = 0;

    /**
     * The current time, adjusted by the clock offset.
     */
    public static long getCurrentTimeMillis() {
        // Returns the device time unchanged until setClockOffset is called.
        return System.currentTimeMillis() + clockOffset;
    }

    public static void setClockOffset(long offsetMs) {
        clockOffset = offsetMs;
    }

    public static String formatTimestamp(long timeMillis) {
        // Uses the raw device clock, without clockOffset.
        long currentMillis = System.currentTimeMillis();
        String format;
        Date time = new Date(timeMillis);

        if (timeMillis == 0) {
            format = "N/A";

        } else if (currentMillis - timeMillis < DateUtils.DAY_IN_MILLIS) {
            // Only the day-of-month is compared. For example, 23:00 yesterday seen at 01:00 today
            // is within 24 hours, but the days differ, so it gets the full date format.
            SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.ENGLISH);
            format = sdf.format(new Date(currentMillis)).equals(sdf.format(time)) ?
                    "Today, " + new SimpleDateFormat("hh:mm a", Locale.ENGLISH).format(time) :
                    new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(time);

        } else {
            format = new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(time);
        }

        return format;
    }
}
