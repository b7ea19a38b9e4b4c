/*
 * Pairs one provider type with its iab value and the per-network consents, read from the JSON keys
 * "type" and "networks".
 */
package com.lormeren.appengine.privacymanager.jsonmodel

import com.google.gson.annotations.SerializedName

data class ProviderTypePermission (@SerializedName("type") val providerType: ProviderType,
                                   val iab : IabPermission,
                                   @SerializedName("networks") val providers: List<ProviderPermission>)
