/*
 * Full consent record with device and app identifiers, serialized under package and consentList
 * JSON keys.
 */
package com.lormeren.appengine.privacymanager.jsonmodel

import com.google.gson.annotations.SerializedName

data class CompleteUserConsent(
    val advertisingId: String,
    val appVersion: String,
    val configId: Int? = 0,
    @SerializedName("package") val packageConfig: Package? = null,
    val regulationType: String? = "",
    val consentLevel: Int? = 0,
    @SerializedName("consentList") val permissions: List<ProviderTypePermission>? = null,
    val consentScreen: String? = ""
) {
    /**
     * Builds from a UserConsent's configId, package, level, permissions and screen, adding the
     * advertising id, app version and an optional regulation type.
     */
    constructor(consent: UserConsent, regulationType: String? = "", advertisingId: String, appVersion: String) :
            this(advertisingId, appVersion,consent.configId, consent.packageConfig, regulationType,
                consent.consentLevel, consent.permissions, consent.consentScreen)
}
