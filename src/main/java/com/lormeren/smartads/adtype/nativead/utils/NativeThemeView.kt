/*
 * Styles a native ad view from theme settings. An AdView supplies background, corners and border,
 * and an AdTextView supplies font, size, color, alignment and auto-sizing; each is applied only
 * when its field is non-null. Alignment strings that contain a pipe go to the two-part mapper, and
 * all others go to the single-keyword mapper. Corner styling runs last, in two passes: a uniform
 * radius, then per-corner radii. Each pass replaces the view's background with a new
 * GradientDrawable, so a later pass overrides the plain background color and any earlier drawable.
 */
package com.lormeren.smartads.adtype.nativead.utils

import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.lormeren.smartads.entity.nativead.theme.text.AdTextView
import com.lormeren.smartads.entity.nativead.theme.view.AdView
import com.lormeren.smartads.helper.HelperThemeAd
import com.lormeren.smartads.helper.UtilDimension
import kotlin.math.roundToInt

/**
 * Objeto prover de funções únicas ao componentes com Ad-Type Native.
 */
object NativeThemeView {
    fun setThemeView(view: View, adView: AdView?, adTextView: AdTextView?) {
        // Background color
        if (adView?.backgroundColor != null) {
            // This sets a plain color background; if either corner pass below runs, its drawable
            // replaces it.
            view.setBackgroundColor(HelperThemeAd.convertStringColor(adView.backgroundColor))
        }

        // Native - font button
        if (adTextView?.fontName != null) {
            // Change the font button
            val fonts = HelperThemeAd.convertNameFont(adTextView.fontName)
            // The font lookup can return null, and then the view keeps its current typeface.
            if (fonts != null) {
                // Button extends TextView, so both branches do the same thing; views that are not
                // text views are left untouched.
                when (view) {
                    is Button -> {
                        view.typeface = fonts
                    }
                    is TextView -> {
                        view.typeface = fonts
                    }
                }
            }
        }

        // Native - Size button
        if (adTextView?.fontSize != null) {
            when (view) {
                is Button -> {
                    // The size is read as scaled pixels, so it follows the user's font scale
                    // setting.
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, adTextView.fontSize.toFloat())
                }
                is TextView -> {
                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, adTextView.fontSize.toFloat())
                }
            }
        }

        // Native - Button Color
        if (adTextView?.fontColor != null) {
            // A Button is also a TextView, so a button gets the same color set twice.
            if (view is Button) {
                view.setTextColor(HelperThemeAd.convertStringColor(adTextView.fontColor))
            }
            if (view is TextView) {
                view.setTextColor(HelperThemeAd.convertStringColor(adTextView.fontColor))
            }
        }

        // Alignment - Native Button
        if (adTextView?.textAlignment != null) {
            val alignmentTextArray: Array<String>
            val arrayAlignment = adTextView.textAlignment
            // A value such as "RIGHT|BOTTOM" splits into horizontal then vertical parts; without a
            // pipe, the whole string is treated as one keyword.
            if (arrayAlignment.contains("|")) {
                alignmentTextArray = adTextView.textAlignment.split("|").toTypedArray()
            } else {
                alignmentTextArray = arrayOf()
            }
            // When a pipe is present, the split always yields at least two parts, so indexes 0 and
            // 1 exist in the two-part mapper. A trailing pipe gives an empty second part, which
            // matches no case.
            if (alignmentTextArray.isNotEmpty()) {
                textAlignmentNativeTwoOptions(view, alignmentTextArray)
            } else {
                textAlignmentNative(view, adTextView)
            }
        }

        // Alignment - Native AdjustsFontSizeToFitWidth
        if (adTextView?.minimumScaleFactor != null && view is TextView) {
            // The comparison is textual, not numeric, so only the exact string "1.0" skips
            // auto-sizing.
            if (adTextView.minimumScaleFactor != "1.0") {
                val fontSizeMax = if (adTextView.fontSize != null) {
                    adTextView.fontSize.toFloat()
                } else {
                    // Without a configured size, the current pixel text size is divided by density
                    // to get dp, matching the DIP unit passed below.
                    view.textSize / view.resources.displayMetrics.density
                }

                val minimumScaleFactor = adTextView.minimumScaleFactor.toFloatOrNull()
                // The minimum is the factor's share of the maximum. Factor 0.5 with fontSize 16
                // gives a range of 8 to 16 in steps of 1, and an unparsable factor falls back to
                // 10. The maximum must exceed the minimum or the call throws.
                val fontSizeMin = if (minimumScaleFactor != null) minimumScaleFactor * fontSizeMax else 10f
                // Both bounds are truncated to Int, so factor 0.55 with size 16 gives 8.8, which
                // becomes 8. The step of 1 lets the text shrink one dp at a time.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        view,
                        fontSizeMin.toInt(),
                        fontSizeMax.toInt(),
                        1,
                        TypedValue.COMPLEX_UNIT_DIP
                )
            }
        }

        // Corners
        setRadiusNativeCorners(view, adView)

        // This runs after setRadiusNativeCorners, so when any single corner has a radius, its
        // drawable replaces the uniform one and drops the uniform radius.
        setRadiusNativeCornersMargins(view, adView)
    }

    /**
     * Maps a horizontal|vertical pair to gravity. CENTER as the vertical part sets only the
     * horizontal flag, and any pair not listed leaves the gravity unchanged. A Button is a
     * TextView, so it passes through both blocks and ends with the same value.
     */
    private fun textAlignmentNativeTwoOptions(view: View, arrayAlignment: Array<String>) {
        if (view is Button) {
            // Bottom RIGHT
            if (arrayAlignment[0].equals("RIGHT", ignoreCase = true) && arrayAlignment[1].equals("BOTTOM", ignoreCase = true)) {
                view.gravity = Gravity.RIGHT or Gravity.BOTTOM
            }
            // Bottom LEFT
            if (arrayAlignment[0].equals("LEFT", ignoreCase = true) && arrayAlignment[1].equals("BOTTOM", ignoreCase = true)) {
                view.gravity = Gravity.LEFT or Gravity.BOTTOM
            }
            // Center right
            if (arrayAlignment[0].equals("RIGHT", ignoreCase = true) && arrayAlignment[1].equals("CENTER", ignoreCase = true)) {
                view.gravity = Gravity.RIGHT
            }
            // Center left
            if (arrayAlignment[0].equals("LEFT", ignoreCase = true) && arrayAlignment[1].equals("CENTER", ignoreCase = true)) {
                view.gravity = Gravity.LEFT
            }
            // Top Right
            if (arrayAlignment[0].equals("RIGHT", ignoreCase = true) && arrayAlignment[1].equals("TOP", ignoreCase = true)) {
                view.gravity = Gravity.RIGHT or Gravity.TOP
            }
            // Top Left
            if (arrayAlignment[0].equals("LEFT", ignoreCase = true) && arrayAlignment[1].equals("TOP", ignoreCase = true)) {
                view.gravity = Gravity.LEFT or Gravity.TOP
            }
        }

        if (view is TextView) {
            // Bottom RIGHT
            if (arrayAlignment[0].equals("RIGHT", ignoreCase = true) && arrayAlignment[1].equals("BOTTOM", ignoreCase = true)) {
                view.gravity = Gravity.RIGHT or Gravity.BOTTOM
            } // Bottom LEFT
            else if (arrayAlignment[0].equals("LEFT", ignoreCase = true) && arrayAlignment[1].equals("BOTTOM", ignoreCase = true)) {
                view.gravity = Gravity.LEFT or Gravity.BOTTOM
            } // Center right
            else if (arrayAlignment[0].equals("RIGHT", ignoreCase = true) && arrayAlignment[1].equals("CENTER", ignoreCase = true)) {
                view.gravity = Gravity.RIGHT
            } // Center left
            else if (arrayAlignment[0].equals("LEFT", ignoreCase = true) && arrayAlignment[1].equals("CENTER", ignoreCase = true)) {
                view.gravity = Gravity.LEFT
            }
            // Top Right
            if (arrayAlignment[0].equals("RIGHT", ignoreCase = true) && arrayAlignment[1].equals("TOP", ignoreCase = true)) {
                view.gravity = Gravity.RIGHT or Gravity.TOP
            }
            // Top Left
            if (arrayAlignment[0].equals("LEFT", ignoreCase = true) && arrayAlignment[1].equals("TOP", ignoreCase = true)) {
                view.gravity = Gravity.LEFT or Gravity.TOP
            }
        }
    }

    private fun textAlignmentNative(view: View, adTextView: AdTextView) {
        // Keywords are matched case-insensitively. RIGHT and LEFT map to the absolute Gravity
        // sides rather than start and end, so they do not flip in right-to-left layouts.
        if (adTextView.textAlignment.equals("CENTER", ignoreCase = true)) {
            if (view is Button) {
                view.gravity = Gravity.CENTER
            }
            if (view is TextView) {
                view.gravity = Gravity.CENTER
            }
        } else if (adTextView.textAlignment.equals("RIGHT", ignoreCase = true)) {
            if (view is Button) {
                view.gravity = Gravity.RIGHT
            }
            if (view is TextView) {
                view.gravity = Gravity.RIGHT
            }
        } else if (adTextView.textAlignment.equals("LEFT", ignoreCase = true)) {
            if (view is Button) {
                view.gravity = Gravity.LEFT
            }
            if (view is TextView) {
                view.gravity = Gravity.LEFT
            }
        } else {
            if (view is Button) {
                view.gravity = Gravity.CENTER
            }
            if (view is TextView) {
                view.gravity = Gravity.LEFT
            }
        }
    }


    /**
     * Runs only when cornerRadius is set and is not the literal "0.0". The radius is read as dp,
     * converted to pixels and applied to all four corners.
     */
    private fun setRadiusNativeCorners(view: View, adView: AdView?) {
        if (adView?.cornerRadius != null && adView.cornerRadius != "0.0") {
            // -------------------------------------------------------------Border : rounded
            val gradientDrawable = GradientDrawable()
            val radius = adView.cornerRadius.toFloat()
            gradientDrawable.cornerRadius = UtilDimension.convertPxFromDp(radius)

            // Background fill color
            if (adView.backgroundColor != null) {
                val backgroundFillColorTextColor = HelperThemeAd.createColorStateList(adView.backgroundColor)
                // Fill and stroke take a ColorStateList, which this drawable accepts only from
                // Lollipop. On older versions the drawable is set with no fill or border, so the
                // view gets a transparent rounded shape.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    gradientDrawable.color = backgroundFillColorTextColor
                }
            }

            // Border color
            if (adView.borderWidth != null && adView.borderColor != null) {
                val borderColor = HelperThemeAd.createColorStateList(adView.borderColor)

                // Border width
                var borderWidth = 0
                // A width of "0.0" stays 0; any other width is rounded to whole dp, so 1.4 becomes
                // 1, and is then converted to pixels and rounded again.
                if (adView.borderWidth != "0.0") {
                    borderWidth = adView.borderWidth.toFloat().roundToInt()
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    gradientDrawable.setStroke(UtilDimension.convertPxFromDp(borderWidth.toFloat()).roundToInt(), borderColor)
                }
            }
            view.background = gradientDrawable
        }
    }

    /**
     * Ad - Custom shape for Native Corners per margins.
     *
     * @param view [View] - Display
     * @param adView [AdView]? - Native settings.
     */
    private fun setRadiusNativeCornersMargins(view: View, adView: AdView?) {
        // The pass runs when at least one of the four corner values is present and is not "0.0";
        // the other corners may still be missing.
        if (((adView?.cornerRadiusLeftTop != null && adView.cornerRadiusLeftTop != "0.0") || (adView?.cornerRadiusRightTop != null && adView.cornerRadiusRightTop != "0.0")) || ((adView?.cornerRadiusLeftBottom != null && adView.cornerRadiusLeftBottom != "0.0") || (adView?.cornerRadiusRightBottom != null && adView.cornerRadiusRightBottom != "0.0"))) {
            // -------------------------------------------------------------Border : rounded
            val gradientDrawable = GradientDrawable()
            // Each corner defaults to 0, a square corner, when it is missing or "0.0". The radii
            // array holds an x and y pair per corner, so top-left 8 dp with the rest 0 gives eight
            // values, of which only the first two are non-zero after pixel conversion.
            val cornerRadiusLeftTop = if (adView.cornerRadiusLeftTop != null && adView.cornerRadiusLeftTop != "0.0") adView.cornerRadiusLeftTop.toFloat() else 0f
            val cornerRadiusRightTop = if (adView.cornerRadiusRightTop != null && adView.cornerRadiusRightTop != "0.0") adView.cornerRadiusRightTop.toFloat() else 0f
            val cornerRadiusLeftBottom = if (adView.cornerRadiusLeftBottom != null && adView.cornerRadiusLeftBottom != "0.0") adView.cornerRadiusLeftBottom.toFloat() else 0f
            val cornerRadiusRightBottom = if (adView.cornerRadiusRightBottom != null && adView.cornerRadiusRightBottom != "0.0") adView.cornerRadiusRightBottom.toFloat() else 0f

            // Radii order: top-left, top-right, bottom-right, bottom-left
            gradientDrawable.cornerRadii = floatArrayOf(
                    UtilDimension.convertPxFromDp(cornerRadiusLeftTop), UtilDimension.convertPxFromDp(cornerRadiusLeftTop),
                    UtilDimension.convertPxFromDp(cornerRadiusRightTop), UtilDimension.convertPxFromDp(cornerRadiusRightTop),
                    UtilDimension.convertPxFromDp(cornerRadiusRightBottom), UtilDimension.convertPxFromDp(cornerRadiusRightBottom),
                    UtilDimension.convertPxFromDp(cornerRadiusLeftBottom), UtilDimension.convertPxFromDp(cornerRadiusLeftBottom))

            // Background fill color
            if (adView.backgroundColor != null) {
                val backgroundFillColorTextColor = HelperThemeAd.createColorStateList(adView.backgroundColor)
                // As in the uniform pass, fill and stroke are skipped below Lollipop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    gradientDrawable.color = backgroundFillColorTextColor
                }
            }

            // Border color
            if (adView.borderWidth != null && adView.borderColor != null) {
                val borderColor = HelperThemeAd.createColorStateList(adView.borderColor)

                // Border width
                var borderWidth = 0
                // Width handling matches the uniform pass: "0.0" keeps 0, and other values are
                // rounded to whole dp before pixel conversion.
                if (adView.borderWidth != "0.0") {
                    borderWidth = adView.borderWidth.toFloat().roundToInt()
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    gradientDrawable.setStroke(UtilDimension.convertPxFromDp(borderWidth.toFloat()).roundToInt(), borderColor)
                }
            }
            // This assignment replaces both the drawable from setRadiusNativeCorners and the plain
            // background color set earlier in setThemeView.
            view.background = gradientDrawable
        }
    }
}
