/*
 * Gives the country code held by ApplicationInfo and the installed version name, or "0.0.0" when
 * the lookup throws or finds no name.
 */
package com.lormeren.smartads.helper

import android.content.Context
import com.lormeren.appengine.info.ApplicationInfo

object SmartAdsInformationHelper {

    fun getCountry(): String = ApplicationInfo.getInstance().countryCode

    fun getAppVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0.0.0"
    } catch (e: Exception) {
        "0.0.0"
    }
}
