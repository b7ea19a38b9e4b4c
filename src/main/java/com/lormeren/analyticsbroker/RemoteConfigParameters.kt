/*
 * Copies the remote-config experiment and variant names into a caller's parameter map, adding each
 * key only when its value is non-null and non-empty.
 */
package com.lormeren.analyticsbroker

import com.lormeren.appengine.AppEngine

class RemoteConfigParameters {

    fun addFirebaseRemoteConfigParameters(callbackParams: MutableMap<String, Any?>) {
        val experimentName: String? = AppEngine.instance().getStringRemoteConfig("experiment_name")
        val experimentVariantName: String? = AppEngine.instance().getStringRemoteConfig("variant_name")

        // An absent value leaves any existing key in the map as it was.
        if (!experimentName.isNullOrEmpty()) {
            callbackParams["experiment_name"] = experimentName
        }
        if (!experimentVariantName.isNullOrEmpty()) {
            callbackParams["variant_name"] = experimentVariantName
        }
    }

}
