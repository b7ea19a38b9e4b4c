/*
 * Callbacks receiving a native ad view, either alone or with width, height, x, y and a type
 * string.
 */
package com.lormeren.smartads.adtype.nativead.callback

import android.view.View

interface NativeAdViewGroup {

    fun showNative(view: View)

    fun showNativeAdViewGroup(
        view: View,
        width: Float,
        height: Float,
        x: Float,
        y: Float,
        typeNative: String
    )
}
