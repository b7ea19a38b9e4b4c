/*
 * Holds the text styling settings for a native ad, filled from JSON keys named by each field's
 * annotation and passed between Android components as a Parcelable. Font, size, color, line count,
 * scale and alignment stay raw nullable strings, while the case flags are booleans that default to
 * false.
 */
package com.lormeren.smartads.entity.nativead.theme.text

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize builds the parcel code from the constructor properties, so any field added there is
 * written and read back without extra code.
 */
@Parcelize
data class AdTextView(
        @SerializedName("fontName") val fontName: String? = null,
        @SerializedName("fontSize") val fontSize: String? = null,
        @SerializedName("fontColor") val fontColor: String? = null,
        @SerializedName("numberOfLines") val numberOfLines: String? = null,
        @SerializedName("minimumScaleFactor") val minimumScaleFactor: String? = null,
        @SerializedName("textAlignment") val textAlignment: String? = null,
        @SerializedName("uppercased") @Expose val uppercased: Boolean? = false,
        @SerializedName("lowercased") @Expose val lowercased: Boolean? = false
): Parcelable
