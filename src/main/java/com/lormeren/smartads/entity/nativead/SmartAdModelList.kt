/*
 * Reads key smartads as a nullable list, where SmartAd reads one object.
 */
package com.lormeren.smartads.entity.nativead

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class SmartAdModelList (
    @SerializedName("smartads")
    val smartAdsModel: ArrayList<SmartAdModel>? = null,
)
