/*
 * Holds a native ad's per-orientation settings, which Gson fills from JSON and which pass between
 * Android components as a Parcelable.
 */
package com.lormeren.smartads.entity.nativead

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * An orientation key that is absent from the JSON leaves its property null.
 */
@Parcelize
data class NativeAdFormat constructor(
    @SerializedName("portrait")
    val portrait: Portrait? = null,

    @SerializedName("portraitUpsidedown")
    val portraitUpsideDown: PortraitUpsideDown? = null,

    @SerializedName("landscapeRight")
    val landScapeRight: LandScapeRight? = null,

    @SerializedName("landscapeLeft")
    val landScapeLeft: LandScapeLeft? = null) : Parcelable
