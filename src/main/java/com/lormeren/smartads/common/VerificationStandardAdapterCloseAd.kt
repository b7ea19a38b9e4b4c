/*
 * Always reports that a standard ad's close click did not validate, whatever ad is passed.
 */
package com.lormeren.smartads.common

import com.lormeren.smartads.networkAd.StandardNetworkAd

object VerificationStandardAdapterCloseAd {
    fun validationAdCloseCLick(networkAd: StandardNetworkAd): Boolean {
        return false
    }
}
