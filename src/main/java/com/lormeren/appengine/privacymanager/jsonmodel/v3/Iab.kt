package com.lormeren.appengine.privacymanager.jsonmodel.v3

import com.google.gson.annotations.SerializedName

/**
 * Represents the consent information for the Interactive Advertising Bureau (IAB).
 * This data class contains the consent string related to IAB regulations.
 *
 * @property consentString String representing the user's consent for data processing.
 */
data class Iab(
    /**
     * String representing the user's consent for data processing according to IAB guidelines.
     */
    @SerializedName("consentString")
    val consentString: String? = "",
)
