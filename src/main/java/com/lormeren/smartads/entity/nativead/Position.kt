/*
 * Keeps x and y as nullable strings from JSON, so any numeric use needs parsing first.
 */
package com.lormeren.smartads.entity.nativead

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Position(
    @SerializedName("x")
    val x: String? = null,
    @SerializedName("y")
    val y: String? = null
) : Parcelable
