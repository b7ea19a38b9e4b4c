/*
 * Runs a block on the main thread, inline if already there, else posted to a main-looper Handler.
 */
package com.lormeren.analyticsbroker

import android.os.Handler
import android.os.Looper

internal fun Any.runOnUIThread(code: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        code()
    } else {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            code()
        }
    }
}
