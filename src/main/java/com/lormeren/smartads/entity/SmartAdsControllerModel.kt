/*
 * Holder for the string list that Gson reads from the JSON key "smartads".
 */
package com.lormeren.smartads.entity

import com.google.gson.annotations.SerializedName

data class SmartAdsControllerModel(
    @SerializedName("smartads")
    val smartads: List<String>
)
