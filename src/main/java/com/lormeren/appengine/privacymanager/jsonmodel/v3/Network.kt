package com.lormeren.appengine.privacymanager.jsonmodel.v3

import com.google.gson.annotations.SerializedName

/**
 * Represents the consent information for a specific network.
 * This data class indicates whether the user has consented to the use of data by a specific network.
 *
 * @property name The name of the network.
 * @property consented Indicates if consent has been granted for the network.
 */
data class Network(
    /**
     * The name of the network for which consent is being tracked.
     */
    @SerializedName("name")
    val name: String? = "",

    /**
     * Indicates whether consent has been granted for this network.
     */
    @SerializedName("consented")
    val consented: Boolean? = false,
)
