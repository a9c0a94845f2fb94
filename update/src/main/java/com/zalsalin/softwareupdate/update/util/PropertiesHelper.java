/*
 * Reads int and boolean settings from a Properties object, returning the given default when the
 * object is null or the key is absent.
 */
package com.zalsalin.softwareupdate.update.util;

import java.util.Properties;

/**
 * Simple helper for getting parameters from a properties object. 
 */
public class PropertiesHelper {
    public static int getIntParam(Properties properties, String key,
                                  int defaultValue, int min, int max) {
        if ( properties == null )
            return defaultValue;
        int x = getIntParam(properties, key, defaultValue);
        // Bounds are inclusive, so with min 1 and max 10 a value of "12" returns defaultValue; the
        // default itself is not range-checked.
        if ( x < min || x > max )
            return defaultValue;
        return x;
    }

    public static int getIntParam(Properties properties, String key,
            int defaultValue) {
        if ( properties == null )
            return defaultValue;
        // A missing key falls back to the default's text; a non-numeric value makes parseInt throw
        // NumberFormatException.
        String value = properties.getProperty(key, String.valueOf(defaultValue));
        int rc = Integer.parseInt(value);
        return rc;
    }

    public static boolean getBoolParam(Properties properties, String key,
            boolean defaultValue) {
        if ( properties == null )
            return defaultValue;
        String value = properties.getProperty(key, String.valueOf(defaultValue));
        // Any text other than "true", ignoring case, parses as false.
        boolean rc = Boolean.parseBoolean(value);
        return rc;
    }


}
