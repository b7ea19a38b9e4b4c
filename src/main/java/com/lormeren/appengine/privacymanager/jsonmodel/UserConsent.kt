/*
 * Holds a user's consent answer: the config it belongs to, its package, a consent level, the
 * consent screen and per-type permissions read from "consentList".
 */
package com.lormeren.appengine.privacymanager.jsonmodel

import com.google.gson.annotations.SerializedName

data class UserConsent(val configId: Int? = 0,
                       @SerializedName("package") val packageConfig: Package? = null,
                       val consentLevel: Int? = 0,
                       @SerializedName("consentList") val permissions: List<ProviderTypePermission>? = null,
                       val consentScreen: String? = null)
