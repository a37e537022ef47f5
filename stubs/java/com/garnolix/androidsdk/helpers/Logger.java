package com.garnolix.androidsdk.helpers;

import android.text.TextUtils;
import android.util.Log;

/**
 * Stands in for the GarnoLix SDK's Logger (outside code, not to be had here): static loggers that
 * join their arguments with spaces and write them to the Android log under the given tag.
 */
public class Logger {
    public static void debug(String tag, Object... parts) {
        Log.d(tag, TextUtils.join(" ", parts));
    }

    public static void info(String tag, Object... parts) {
        Log.i(tag, TextUtils.join(" ", parts));
    }

    public static void error(String tag, Object... parts) {
        Log.e(tag, TextUtils.join(" ", parts));
    }

    public static void d(String tag, Object... parts) {
        debug(tag, parts);
    }

    public static void e(String tag, Object... parts) {
        error(tag, parts);
    }
}
