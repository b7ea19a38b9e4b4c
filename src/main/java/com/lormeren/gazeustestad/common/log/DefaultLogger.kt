/*
 * Writes messages to the Android log under the tag "SmartAds", with " - name" appended when a name
 * is given; the text gets the optional prefix and suffix joined by spaces.
 */
package com.lormeren.gazeustestad.common.log

import android.util.Log

class DefaultLogger(val name: String? = null, private val msgPrefix: String? = null) : SmartAdsLogger {

    companion object {
        private const val TAG = "SmartAds"
    }

    override fun verbose(message: String, messageSuffix: String?) {
        Log.v("$TAG${getName(name)}", formatMsg(message, messageSuffix))
    }

    override fun debug(message: String, messageSuffix: String?) {
        Log.d("$TAG${getName(name)}", formatMsg(message, messageSuffix))
    }

    override fun warn(message: String, messageSuffix: String?) {
        Log.w("$TAG${getName(name)}", formatMsg(message, messageSuffix))
    }

    override fun error(message: String, messageSuffix: String?) {
        Log.e("$TAG${getName(name)}", formatMsg(message, messageSuffix))
    }

    /**
     * For the name "Timer" this returns " - Timer", giving the tag "SmartAds - Timer"; a null name
     * leaves just "SmartAds".
     */
    fun getName(name: String?) = name?.let { " - $it" } ?: ""

    /**
     * With prefix "[A]", message "m" and suffix "s", the result is "[A] m s"; a null part is
     * simply left out.
     */
    private fun formatMsg(message: String, messageSuffix: String?): String {

        var msg = message

        msgPrefix?.let { prefix ->
            msg = "$prefix $msg"
        }

        messageSuffix?.let { suffix ->
            msg = "$msg $suffix"
        }
        return msg
    }
}
