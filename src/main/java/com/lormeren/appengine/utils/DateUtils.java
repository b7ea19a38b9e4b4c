package com.lormeren.appengine.utils;

public class DateUtils {

    /**
     * The current time in seconds since the epoch, the unit of every tracker date.
     */
    public static long getTimeInSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
