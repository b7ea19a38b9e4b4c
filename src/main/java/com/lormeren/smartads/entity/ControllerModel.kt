/*
 * Controller kinds, each with a lowercase name that withName maps back to its enum constant.
 */
package com.lormeren.smartads.entity

import com.lormeren.smartads.common.exception.InvalidNetworkException

enum class ControllerModel(val nameController: String) {
    INTERSTITIAL("interstitial"),
    STANDARD("standard"),
    REWARDED("rewarded"),
    NATIVE_AD("nativead");

    companion object {
        /**
         * Linear scan with case-sensitive exact matching, so "Standard" fails; an unknown name
         * throws InvalidNetworkException rather than returning null.
         */
        fun withName(nameController: String): ControllerModel {
            for (enumEntry in values()) {
                if (enumEntry.nameController == nameController) {
                    return enumEntry
                }
            }
            throw InvalidNetworkException("Could not convert value ($nameController) to a ControllerModel")
        }
    }
}
