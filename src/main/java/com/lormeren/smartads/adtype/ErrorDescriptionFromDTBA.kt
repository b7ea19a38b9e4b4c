/*
 * Maps the error code of an AdError from the Amazon ad SDK to a fixed text label, and returns
 * "UNKNOWN" for any code other than the five listed.
 */
package com.lormeren.smartads.adtype

import com.amazon.device.ads.AdError

object ErrorDescriptionFromDTBA {
    fun errorDescriptionFromDTBAdError(adError: AdError): String {
        // The label depends only on the enum code; the error's message plays no part.
        return when (adError.code) {
            AdError.ErrorCode.NETWORK_ERROR -> "NETWORK_ERROR"
            AdError.ErrorCode.NO_FILL -> "NO_FIL"
            AdError.ErrorCode.NETWORK_TIMEOUT -> "NETWORK_TIMEOUT"
            AdError.ErrorCode.INTERNAL_ERROR -> "INTERNAL_ERROR"
            AdError.ErrorCode.REQUEST_ERROR -> "REQUEST_ERROR"
            else -> "UNKNOWN"
        }
    }
}
