// Plain stand-in for the host's class: only the members the plug-in uses.
package com.quartetfs.fwk.util;

import java.text.MessageFormat;
import java.util.Locale;

public class MessageUtil {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    public static String printTime(long ms) {
        return ms < 1000 ? ms + " ms" : String.format(Locale.ROOT, "%.1f s", ms / 1000.0);
    }

    public static String printDataSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", size, UNITS[unit]);
    }

    public static String formMessage(String pattern, Object[] args) {
        return MessageFormat.format(pattern, args);
    }
}
