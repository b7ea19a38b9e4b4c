/*
 * Maps JSON keys position, size and design to nullable fields, Parcelable so instances can pass
 * between Android components.
 */
package com.lormeren.smartads.entity.nativead

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Portrait(
    @SerializedName("position")
    val position: Position? = null,
    @SerializedName("size")
    val size: Size? = null,
    @SerializedName("design")
    val design: Design? = null
): Parcelable
