/*
 * Carries an error kind and a message, with value equality over both fields.
 */
package com.lormeren.smartads.networkAd

/**
 * Why a network could not load an ad.
 */
class NetworkAdRequestError(val type: NetworkAdRequestErrorType, val msg: String) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares exact classes, so a subclass instance never equals this one.
        if (javaClass != other?.javaClass) return false
        val e = other as NetworkAdRequestError
        return type == e.type && msg == e.msg
    }

    /**
     * Uses the same fields equals compares, so equal errors hash alike.
     */
    override fun hashCode(): Int = 31 * type.hashCode() + msg.hashCode()

    override fun toString(): String = "NetworkAdRequestError [type=$type][message=$msg]"

    enum class NetworkAdRequestErrorType {
        NO_FILL, OTHER, TIMEOUT
    }
}
