/*
 * Holds the appearance settings for a native ad view (background color, border width and color,
 * one shared corner radius and four per-corner radii), filled from matching JSON keys and passed
 * between Android components as a Parcelable.
 */
package com.lormeren.smartads.entity.nativead.theme.view

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Every field is a nullable string defaulting to null, so an absent key stays null; nothing here
 * converts or checks the values, and the shared radius and per-corner radii are kept
 * independently.
 */
@Parcelize
data class AdView(
        @SerializedName("backgroundColor") val backgroundColor: String? = null,
        @SerializedName("cornerRadius") val cornerRadius: String? = null,
        @SerializedName("borderWidth") val borderWidth: String? = null,
        @SerializedName("borderColor") val borderColor: String? = null,
        @SerializedName("cornerRadiusLeftTop") @Expose val cornerRadiusLeftTop: String? = null,
        @SerializedName("cornerRadiusRightTop") @Expose val cornerRadiusRightTop: String? = null,
        @SerializedName("cornerRadiusLeftBottom") @Expose val cornerRadiusLeftBottom: String? = null,
        @SerializedName("cornerRadiusRightBottom") @Expose val cornerRadiusRightBottom: String? = null
): Parcelable
