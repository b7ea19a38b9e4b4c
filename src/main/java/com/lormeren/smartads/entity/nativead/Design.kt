/*
 * Gives each part of a native ad its own Ad entry with a position and size, read from JSON by Gson
 * and passed between Android components as a Parcelable.
 */
package com.lormeren.smartads.entity.nativead

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Any part missing from the JSON stays null.
 */
@Parcelize
data class Design(
    @SerializedName("adAttribution") val adAttribution: Ad? = null,
    @SerializedName("adIcon") val adIcon: Ad? = null,
    @SerializedName("adTitle") val adTitle: Ad? = null,
    @SerializedName("adBody") val adBody: Ad? = null,
    @SerializedName("adMedia") val adMedia: Ad? = null,
    @SerializedName("adButton") val adButton: Ad? = null
) : Parcelable
