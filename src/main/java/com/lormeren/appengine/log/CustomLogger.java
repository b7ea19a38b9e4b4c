package com.lormeren.appengine.log;

import android.util.Log;

/**
 * Writes to the native log. Verbose and debug lines are written only while forced, on the
 * intranet or in a debuggable build (Log.isLoggable at its default level lets info and above
 * through on a device).
 */
class CustomLogger {

    private static boolean forced;
    private static boolean intranetReachable;

    static void forceLog(boolean force) {
        forced = force;
    }

    static void setIntranetReachable(boolean reachable) {
        intranetReachable = reachable;
    }

    private static boolean detailed(String tag) {
        return forced || intranetReachable || Log.isLoggable(tag, Log.DEBUG);
    }

    static void v(String tag, String msg) {
        if (detailed(tag)) Log.v(tag, msg);
    }

    static void d(String tag, String msg) {
        if (detailed(tag)) Log.d(tag, msg);
    }

    static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
