/*
 * Appends a byte array to the caller's buffer as bracketed, space-separated two-digit hex, so {1,
 * -1} becomes "[01 ff]" and an empty array becomes "[]".
 */
package com.zalsalin.softwareupdate.update.util;

public class LogUtil {
    public static void dumpBytes(final byte[] data, StringBuffer buf) {
        buf.append('[');
        for (int i = 0; i < data.length; i++) {
            if (i != 0)
                buf.append(' ');
            int rawValue = data[i];
            if (rawValue < 0)
                rawValue += 256;
            String s = Integer.toString(rawValue, 0x10);                
            if (s.length() == 1)
                buf.append('0');
            buf.append(s);
        }
        buf.append(']');
    }

}
