/*
 * Small helpers for building query strings, running a block only on null, and putting work on
 * Android's main thread.
 */
package com.lormeren.appengine.utils

import android.os.Handler
import android.os.Looper

/**
 * Uses & if a ? is already present, else starts the query with ?, e.g. "a?x=1" gives "a?x=1&k=v";
 * nothing is URL-encoded.
 */
fun String.appendQueryStringField(key: String, value: String): String {
    return if(this.contains("?")) {
        "$this&$key=$value"
    } else {
        "$this?$key=$value"
    }
}

/**
 * The block runs only for a null receiver, so its argument is always null.
 */
inline fun <T: Any?> T?.isNull(block: (T?) -> Unit) {
    if (this == null) {
        block(this)
    }
}

fun Any.runOnUIThread(code: () -> Unit) {
    // Runs the code at once on the main thread; from other threads it is posted to the main
    // looper.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        code.invoke()
    } else {
        Handler(Looper.getMainLooper()).post(code)
    }
}

fun Any.runDelayed(code: () -> Unit, delayMillis: Long) {
    Handler(Looper.getMainLooper()).postDelayed(code, delayMillis)
}
