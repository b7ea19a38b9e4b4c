/*
 * Small shared helpers: sign checks for Int and Long, a helper that runs code on the main thread,
 * and a callback that runs only for null receivers.
 */
package com.lormeren.gazeustestad.common

import android.os.Handler
import android.os.Looper

fun Int.isPositive(): Boolean = this > 0
fun Long.isPositive(): Boolean = this > 0
fun Int.isNegative(): Boolean = this < 0
fun Long.isNegative(): Boolean = this < 0

/**
 * Runs code at once when already on the main looper; otherwise it posts the code to run later on
 * that looper.
 */
fun Any.runOnUIThread(code: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        code()
    } else {
        Handler(Looper.getMainLooper()).post {
            code()
        }
    }
}

inline fun <T> T.isNull(block: (T) -> Unit) {
    if (this == null) {
        block(this)
    }
}
