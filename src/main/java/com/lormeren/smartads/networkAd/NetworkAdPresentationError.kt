/*
 * Holds a presentation failure as a reason type and an optional message. Equality and hashing use
 * both fields. toString shows the type's eventReasonToMiss text, not the enum name.
 */
package com.lormeren.smartads.networkAd

class NetworkAdPresentationError(val type: NetworkAdPresentationErrorType, val msg: String?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (javaClass != other?.javaClass) {
            return false
        }

        val e = other as NetworkAdPresentationError

        if (type != e.type) {
            return false
        }

        if (msg != e.msg) {
            return false
        }

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()

        // A null message adds 0, so with a null msg the hash is type.hashCode() * 31.
        result = 31 * result + if (msg == null) 0 else msg.hashCode()

        return result
    }

    override fun toString(): String {
        return "NetworkAdPresentationError [type=" + type.eventReasonToMiss +
                "][message=" + msg + "]"
    }

    enum class NetworkAdPresentationErrorType(val eventReasonToMiss: String) {
        /**
         * Each eventReasonToMiss string is what toString prints for the type.
         */
        AD_ERROR("ad_presentation_error"), AD_EXPIRED("ad_expired"), AD_DID_NOT_RESPOND("ad_did_not_respond")
    }
}
