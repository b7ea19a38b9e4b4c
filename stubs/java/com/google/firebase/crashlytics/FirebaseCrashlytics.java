// Stand-in for Firebase Crashlytics (not served here): keeps the last log lines in memory, as the
// real SDK keeps them to attach to a crash report. Only the members the project calls.
package com.google.firebase.crashlytics;

import java.util.ArrayDeque;

public class FirebaseCrashlytics {

    private static final int MAX_LINES = 500;
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final ArrayDeque<String> lines = new ArrayDeque<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void log(String message) {
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        lines.addLast(message);
    }
}
