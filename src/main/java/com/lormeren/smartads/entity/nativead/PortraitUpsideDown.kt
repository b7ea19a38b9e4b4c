/*
 * Mirrors Portrait field for field: nullable position, size and design read from JSON and carried
 * as a Parcelable.
 */
package com.lormeren.smartads.entity.nativead

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PortraitUpsideDown(
    @SerializedName("position")
    val position: Position? = null,
    @SerializedName("size")
    val size: Size? = null,
    @SerializedName("design")
    val design: Design? = null
): Parcelable
