/*
 * Converts between clock-style duration strings and whole seconds, and formats seconds as elapsed
 * time for display.
 */
package com.zenlabex.android.utils;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DurationUtils {

    private static final String TAG = LogUtils.tagFor(DurationUtils.class);

    /**
     * Parses "HH:mm:ss.SSS" in UTC, so the epoch milliseconds equal the duration itself. These are
     * then truncated to seconds. For example, "01:02:03.500" gives 3723500 ms and returns 3723.
     * Returns -1 when the text cannot be parsed.
     */
    public static long parseDuration(String duration) {
        long result = -1;
        try {
            SimpleDateFormat durationFormat = new SimpleDateFormat("HH:mm:ss.SSS");
            durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date sourceDate = durationFormat.parse(duration);
            if (sourceDate != null) {
                result = sourceDate.getTime();
                result /= 1000L;
            }
            else {
                String message = "Cannot parse duration = " + duration;
            }
        }
        catch (ParseException e) {
            String message = "Cannot parse duration = " + duration;
        }
        return result;
    }

    /**
     * Expects seconds, as returned by parseDuration; 3723 formats as "1:02:03".
     */
    public static CharSequence formatDuration(long duration) {
        return DateUtils.formatElapsedTime(duration);
    }

    /**
     * Adds only a leading minus sign; the value passed should still be the positive number of
     * seconds.
     */
    public static CharSequence formatNegativeDuration(long duration) {
        return "-" + DateUtils.formatElapsedTime(duration);
    }

}
