/*
 * Applies a design's size and position to a view. Any width or height that is given is rounded and
 * written back through the layout params. A given y or x is set directly on the view. A missing
 * coordinate falls back to the top or left offset passed in, which is converted from dp and
 * applied as a margin.
 */
package com.lormeren.smartads.adtype.nativead.utils

import android.view.View
import android.view.ViewGroup
import com.lormeren.smartads.entity.nativead.Ad
import com.lormeren.smartads.helper.UtilDimension
import kotlin.math.roundToInt

object CustomViewAdvance {
    fun setDesignComponent(designAd: Ad?, view: View, left: Float, top: Float) {
        // Size
        if ((designAd?.size?.width != null || designAd?.size?.height != null)) {
            val params = view.layoutParams
            if (designAd.size.width != null) {
                params.width = designAd.size.width.toFloat().roundToInt()
            }
            if (designAd.size.height != null) {
                params.height = designAd.size.height.toFloat().roundToInt()
            }
            view.layoutParams = params
        }

        if (designAd?.position?.y != null) {
            view.y = designAd.position.y.toFloat()
        } else {
            // The cast needs the parent to use margin-based params, or it throws
            // ClassCastException. The right and bottom margins are reset to 0.
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(params.leftMargin, UtilDimension.pxFromDp(top), 0, 0)
            view.layoutParams = params
        }

        if (designAd?.position?.x != null) {
            view.x = designAd.position.x.toFloat()
        } else {
            val params = view.layoutParams as ViewGroup.MarginLayoutParams
            // The top margin set when y is missing stays.
            params.setMargins(UtilDimension.pxFromDp(left), params.topMargin, 0, 0)
            view.layoutParams = params
        }
    }
}
