/*
 * Holds width and height as nullable JSON strings, unchecked and unconverted here; either may be
 * null.
 */
package com.lormeren.smartads.entity.nativead

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Size(
    @SerializedName("width")
    val width: String? = null,
    @SerializedName("height")
    val height: String? = null
) : Parcelable
