/*
 * Shared contract for an ad-format controller: format, listener, placements, trigger name, bound
 * activity, and pause, resume and destroy calls.
 */
package com.lormeren.smartads.adtype

import android.app.Activity

interface AdTypeController {

    val adFormat: String

    val controllerListener: AdTypeControllerListener

    var placements: List<String>?

    var triggerName: String?

    fun setActivity(activity: Activity)

    fun pause()

    fun resume()

    fun destroy()
}
