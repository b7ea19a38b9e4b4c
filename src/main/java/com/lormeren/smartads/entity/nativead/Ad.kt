/*
 * Position and size of one native ad element, read from JSON by Gson.
 */
package com.lormeren.smartads.entity.nativead

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * JSON keys that are absent leave these fields null.
 */
@Parcelize
data class Ad(
    @SerializedName("position") val position: Position? = null,
    @SerializedName("size") val size: Size? = null
) : Parcelable
