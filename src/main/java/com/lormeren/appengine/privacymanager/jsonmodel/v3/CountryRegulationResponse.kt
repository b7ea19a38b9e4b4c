package com.lormeren.appengine.privacymanager.jsonmodel.v3

import com.google.gson.annotations.SerializedName

/**
 * Represents the response containing country regulation information.
 * This data class encapsulates details about the country's privacy regulations.
 *
 * @property countryRegulation Details of the country regulation.
 * @property appleRegulation Indicates if the regulation is applicable to Apple.
 */
data class CountryRegulationResponse(
    /**
     * Details of the country regulation.
     */
    @SerializedName("countryRegulation")
    val countryRegulation: CountryRegulation? = null,

    @SerializedName("appleRegulation")
    val appleRegulation: Boolean? = false,
)
