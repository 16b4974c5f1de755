package com.taldarel.support;

import java.util.Date;

public class TimeHelper {

    /**
     * Seconds since 1 Jan 1970 (UTC) as a Date.
     */
    public Date timeSince1970ToDate(long seconds) {
        return new Date(seconds * 1000L);
    }
}
