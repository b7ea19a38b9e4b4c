package com.lormeren.appengine.privacymanager.jsonmodel.v3

import com.google.gson.annotations.SerializedName

/**
 * Represents a list of different consents (e.g., IAB, networks).
 * This data class encapsulates various types of consent information.
 *
 * @property type Type of consent.
 * @property networks List of network-specific consent details.
 * @property iab IAB-specific consent details.
 */
data class ConsentList(
    /**
     * Type of consent.
     */
    @SerializedName("type")
    val type: String? = "",

    /**
     * List of network-specific consent details.
     */
    @SerializedName("networks")
    val networks: List<Network>? = emptyList(),

    /**
     * IAB-specific consent details.
     */
    @SerializedName("iab")
    val iab: Iab? = null,
)
