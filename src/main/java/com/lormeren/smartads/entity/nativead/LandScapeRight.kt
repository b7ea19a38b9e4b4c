/*
 * Gives the whole ad's position and size, plus a Design that places each of its parts, parsed by
 * Gson and parcelable.
 */
package com.lormeren.smartads.entity.nativead

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Has the same fields as LandScapeLeft.
 */
@Parcelize
data class LandScapeRight(
    @SerializedName("position") val position: Position? = null,
    @SerializedName("size") val size: Size? = null,
    @SerializedName("design") val design: Design? = null
) : Parcelable
