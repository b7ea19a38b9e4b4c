/*
 * Wraps one SmartAdModel under JSON key smartads, null if missing.
 */
package com.lormeren.smartads.entity.nativead

import com.google.gson.annotations.SerializedName

data class SmartAd (

    @SerializedName("smartads")
    val smartAdsModel: SmartAdModel?= null,
)
