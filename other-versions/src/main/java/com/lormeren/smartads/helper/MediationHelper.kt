/*
 * Resolves which network and tag an interstitial, standard or rewarded request is attributed to,
 * using the matching per-format mediation info object. A mediated network replaces the defined one
 * only when the defined network equals that info's mediationNetwork; otherwise the mismatch is
 * logged and the defined network is kept. A mediated tag replaces the defined tag whenever it is
 * non-null, with no network check. The object also holds process-wide mutable mediation fields
 * that reset clears.
 */
package com.lormeren.smartads.helper

import com.lormeren.appengine.log.Logger
import com.lormeren.smartads.adtype.fullscreen.interstitial.InterstitialMediationInfo
import com.lormeren.smartads.adtype.fullscreen.rewarded.RewardedMediationInfo
import com.lormeren.smartads.adtype.standard.StandardMediationInfo
import com.lormeren.smartads.entity.NetworkModel
import com.google.android.gms.ads.AdapterResponseInfo

object MediationHelper {

    private val logger = Logger.getLogger("SmartAds", MediationHelper::class.java.simpleName)

    var adapterResponseInfo: AdapterResponseInfo? = null

    var networkModelMediate: NetworkModel? = null
    var tagNetworkMediate: String = ""

    /**
     * Example: if the info's mediationNetwork is A and its mediatedNetwork is B, passing A returns
     * B, passing C logs an error and returns C, and a null mediatedNetwork returns the input
     * without logging.
     */
    fun getInterstitialRequestedNetwork(definedNetwork: NetworkModel): NetworkModel {
        val mediatedNetwork = InterstitialMediationInfo.mediatedNetwork
        if (mediatedNetwork != null) {
            if (definedNetwork == InterstitialMediationInfo.mediationNetwork) {
                return mediatedNetwork
            } else {
                logError("InterstitialMediationInfo", mediatedNetwork, definedNetwork)
            }
        }
        return definedNetwork
    }

    /**
     * Unlike the network lookup, any non-null mediated tag wins, even when the network check fell
     * back to the defined network.
     */
    fun getInterstitialRequestedTag(definedTag: String): String {
        val mediatedTag = InterstitialMediationInfo.mediatedTag
        if (mediatedTag != null) {
            return mediatedTag
        }
        return definedTag
    }

    fun getStandardRequestedNetwork(network: NetworkModel): NetworkModel {
        val mediatedNetwork = StandardMediationInfo.mediatedNetwork
        if (mediatedNetwork != null) {
            if (network == StandardMediationInfo.mediationNetwork) {
                return mediatedNetwork
            } else {
                logError("StandardMediationInfo", mediatedNetwork, network)
            }
        }
        return network
    }

    fun getStandardRequestedTag(definedTag: String): String {
        val mediatedTag = StandardMediationInfo.mediatedTag
        if (mediatedTag != null) {
            return mediatedTag
        }
        return definedTag
    }

    fun getRewardedRequestedNetwork(network: NetworkModel): NetworkModel {
        val mediatedNetwork = RewardedMediationInfo.mediatedNetwork
        if (mediatedNetwork != null) {
            if (network == RewardedMediationInfo.mediationNetwork) {
                return mediatedNetwork
            } else {
                logError("RewardedMediationInfo", mediatedNetwork, network)
            }
        }
        return network
    }

    fun getRewardedRequestedTag(definedTag: String): String {
        val mediatedTag = RewardedMediationInfo.mediatedTag
        if (mediatedTag != null) {
            return mediatedTag
        }
        return definedTag
    }

    private fun logError(mediation: String, mediationNetwork: NetworkModel, definedNetwork: NetworkModel) {
        logger.error("Mediation network from $mediation (${mediationNetwork}) is different from ad network (${definedNetwork}). $mediation is invalid and will not be used.")
    }

    /**
     * Clears only the three fields of this object; the per-format mediation info objects keep
     * their values.
     */
    fun reset() {
        networkModelMediate = null
        tagNetworkMediate = ""
        adapterResponseInfo = null
    }
}
