/*
 * Describes the privacy setup returned for one configId: whether consent is required, the
 * regulation and country, the privacy center flag, a loading timeout, a package, three permission
 * groups and any stored consent response.
 */
package com.lormeren.appengine.privacymanager.jsonmodel

import com.google.gson.annotations.SerializedName

/**
 * Gson builds this class without calling its constructor because it has no no-argument one, so
 * these defaults serve only Kotlin callers and absent JSON fields stay null.
 */
data class RegulationConfiguration (@SerializedName("configId") val id: Int,
                                    @SerializedName("consentResponse") val consent: UserConsent? = null,
                                    val consentRequired: Boolean? = false,
                                    val regulationType: String? = "",
                                    val country: String? = "",
                                    val privacyCenterEnabled: Boolean? = false,
                                    val packageLoadingTimeout: Int? = 0,
                                    @SerializedName("package") val packageConfig: Package? = null,
                                    val offlineBehavior: PermissionGroup? = null,
                                    val overrideConsent: PermissionGroup? = null,
                                    val forceOptOut: PermissionGroup? = null)
