/*
 * Reads a flag string: "1" or any casing of "true" gives true; anything else, null included, gives
 * false.
 */
package com.zenlabex.android.utils;

public class BoolParser {

    public static boolean parseBoolean(String parse) {
        return "1".equals(parse) || Boolean.parseBoolean(parse);
    }
}
