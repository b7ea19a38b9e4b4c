package com.lormeren.smartads.helper

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface

/**
 * Reads the colours and fonts of a native ad theme.
 */
object HelperThemeAd {

    /** "#RRGGBB", "#AARRGGBB" or the same without "#". */
    fun convertStringColor(color: String): Int = Color.parseColor(if (color.startsWith("#")) color else "#$color")

    fun convertNameFont(name: String): Typeface? = try {
        Typeface.create(name, Typeface.NORMAL)
    } catch (e: Exception) {
        null
    }

    fun createColorStateList(color: String): ColorStateList = ColorStateList.valueOf(convertStringColor(color))
}
