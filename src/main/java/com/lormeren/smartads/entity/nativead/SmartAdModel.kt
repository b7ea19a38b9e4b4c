/*
 * Groups nullable native ad format and theme with a Boolean flag defaulting to false, mapped from
 * JSON; only the flag has @Expose.
 */
package com.lormeren.smartads.entity.nativead

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SmartAdModel(

    @SerializedName("native_ad_format")
    val nativeAdFormat: NativeAdFormat? = null,

    @SerializedName("native_ad_theme")
    val nativeAdTheme: NativeAdTheme? = null,

    @Expose
    @SerializedName("adjustNotViewContainer")
    val isAdjustNotViewContainer: Boolean? = false,

    )
