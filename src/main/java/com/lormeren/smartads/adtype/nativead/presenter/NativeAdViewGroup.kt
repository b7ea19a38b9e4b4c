package com.lormeren.smartads.adtype.nativead.presenter

import android.view.View

/**
 * Contract for presenters that place a native ad view on screen. Each implementation chooses how
 * the view relates to the page's mobileview.
 */
interface NativeAdViewGroup {

    /**
     * Show the native ad view.
     * Each presenter can show the native in the way it is implemented.
     * Ex1: add the native ad view over the mobileview of the page;
     * Ex2: add the native ad view and move the mobileview to some place below it.
     *
     * @param view
     */
    fun showNative(view: View)

    /**
     * Show the Native AdViewGroup with custom size and position
     * Each presenter can show the native in the way it is implemented.
     * Ex1: add the native ad view over the mobileview of the page;
     * Ex2: add the native ad view and move the mobileview to some place below it.
     *
     * @param view
     */
    fun showNativeAdViewGroup(view: View, width: Float, height: Float, x: Float, y: Float, typeNative: String)

}
