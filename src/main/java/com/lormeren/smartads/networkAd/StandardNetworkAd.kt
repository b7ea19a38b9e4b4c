/*
 * Extends NetworkAd with a RectF size and a nullable View to display.
 */
package com.lormeren.smartads.networkAd

import android.graphics.RectF
import android.view.View

interface StandardNetworkAd : NetworkAd {

    val size: RectF

    val view: View?
}
