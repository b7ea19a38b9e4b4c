/*
 * Describes a native ad's visual theme: seven AdView entries style its view areas and four
 * AdTextView entries style its text, all filled by Gson from JSON and passed between Android
 * components as a Parcelable.
 */
package com.lormeren.smartads.entity.nativead

import android.os.Parcelable
import com.lormeren.smartads.entity.nativead.theme.text.AdTextView
import com.lormeren.smartads.entity.nativead.theme.view.AdView
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Gson matches keys exactly, so the attribution view is read from "adAttibutionView" and the
 * attribution text from "adAttributionText"; any missing key leaves its property null.
 */
@Parcelize
data class NativeAdTheme constructor(
    @SerializedName("backgroundView")
    val backgroundView: AdView? = null,

    @SerializedName("adAttibutionView")
    val adAttibutionView: AdView? = null,

    @SerializedName("adIconView")
    val adIconView: AdView? = null,

    @SerializedName("adTitleView")
    val adTitleView: AdView? = null,

    @SerializedName("adBodyView")
    val adBodyView: AdView? = null,

    @SerializedName("adImageView")
    val adImageView: AdView? = null,

    @SerializedName("adButtonView")
    val adButtonView: AdView? = null,

    @SerializedName("adAttributionText")
    val adAttibutionText: AdTextView? = null,

    @SerializedName("adTitleText")
    val adTitleText: AdTextView? = null,

    @SerializedName("adBodyText")
    val adBodyText: AdTextView? = null,

    @SerializedName("adButtonText")
    val adButtonText: AdTextView? = null
) : Parcelable
