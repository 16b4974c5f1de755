package com.taldarel.support;

import android.content.Context;

/**
 * Small conversions shared by the screens.
 */
public class Helper {

    Context mContext;

    public Helper(Context context) {
        mContext = context;
    }

    /**
     * Drops every character above 127. For example, "café" becomes "caf".
     */
    public String onlyAscii(String text) {
        StringBuilder ascii = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c <= 127) {
                ascii.append(c);
            }
        }
        return ascii.toString();
    }

    public static boolean intToBoolean(int value) {
        return value != 0;
    }

    /**
     * True only for "1" and "true".
     */
    public static boolean stringToBoolean(String value) {
        return "1".equals(value) || "true".equals(value);
    }
}
