/*
 * Builds a SmartAd from a nested map by reading the map stored under "smartads", parsing two JSON
 * string entries with Gson into format and theme objects, and reading an optional boolean flag.
 */
package com.lormeren.smartads.adtype.nativead.model

import com.lormeren.smartads.entity.nativead.NativeAdFormat
import com.lormeren.smartads.entity.nativead.NativeAdTheme
import com.lormeren.smartads.entity.nativead.SmartAd
import com.lormeren.smartads.entity.nativead.SmartAdModel
import com.google.gson.GsonBuilder

object ConvertStringInJson {

    fun getSmartAdFromMap(map: Map<String, Any?>): SmartAd? {
        val gson = GsonBuilder().create()
        // A missing "smartads" entry makes the !! throw NullPointerException, and a non-map value
        // throws ClassCastException.
        val bundle = (map["smartads"] as Map<*, *>?)!!
        val nativeAdFormat = bundle["native_ad_format"] as String?
        val nativeAdTheme = bundle["native_ad_theme"] as String?
        val format = gson.fromJson(nativeAdFormat, NativeAdFormat::class.java)
        val theme = gson.fromJson(nativeAdTheme, NativeAdTheme::class.java)
        // Only the text "true", in any case, yields true; a missing or empty entry gives false,
        // and a value that is not text throws ClassCastException.
        val adjustNotViewContainer = if (bundle["adjustNotViewContainer"] != null && (bundle["adjustNotViewContainer"]!! as CharSequence).isNotEmpty()) {
            (bundle["adjustNotViewContainer"] as String?).toBoolean()
        } else {
            false
        }
        return SmartAd(
            SmartAdModel(
                format,
                theme,
                adjustNotViewContainer
            ))
    }

}
