/*
 * Turns dp into pixels by the system display density: at 2.75, 10dp is 27.5, rounded to 28.
 */
package com.lormeren.smartads.helper

import android.content.res.Resources
import kotlin.math.roundToInt

object UtilDimension {

    fun convertPxFromDp(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    fun pxFromDp(dp: Float): Int = convertPxFromDp(dp).roundToInt()
}
