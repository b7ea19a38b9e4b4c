/*
 * Loads and shows Google Mobile Ads rewarded ads behind the shared rewarded network-ad contract.
 * loadAdRewarded requests an ad for definedTag. On success it stores the RewardedAd, records the
 * mediated network and tag, notifies the loader listener, and then attaches a full-screen callback
 * to the stored ad. presentAd shows the stored ad with this object as the reward listener.
 * onUserEarnedReward sets hasVideoPlayed, and the dismissal callback reads it to report either a
 * reward or a plain close. adRewarded doubles as the loaded flag: load failure, opening,
 * dismissal, a show failure and selfDestroy all clear it.
 */
package com.lormeren.smartads.adtype.fullscreen.rewarded.network

import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.adtype.fullscreen.rewarded.presenter.RewardNetworkAdViewerListener
import com.lormeren.smartads.common.mediatedNetwork
import com.lormeren.smartads.common.mediatedTag
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.log.NetworkAdLogger
import com.lormeren.smartads.networkAd.NetworkAdPresentationError
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

internal class AdMobRewardedVideoNetworkAd(
        level: Int, adUnitId: String,
        val rewardedViewerListener: RewardNetworkAdViewerListener)
    : AbstractRewardedVideoNetworkAd(level, adUnitId, NetworkModel.ADMOB, rewardedViewerListener, revenueListener = null), OnUserEarnedRewardListener {

    /**
     * Non-null exactly when isLoaded() is true, because isLoaded() only checks this reference.
     */
    private var adRewarded: RewardedAd? = null
    private val logger: NetworkAdLogger =
            NetworkAdLogger(AdMobRewardedVideoNetworkAd::class.java.simpleName, AdTypeModel.REWARDED.logValue, this)
    /**
     * Set by onUserEarnedReward during a show and read on dismissal to choose between reward and
     * close. It is cleared before each show and after each dismissal.
     */
    private var hasVideoPlayed = false

    init {
        logger.verbose("Creating GoogleAdsRewarded")
    }

    override fun isInitialized(): Boolean {
        return true
    }

    override fun isLoaded(): Boolean {
        return adRewarded != null
    }

    override fun loadAd() {
        logger.verbose("loadAd")
        loadAdRewarded()
    }

    override fun presentAd() {
        logger.verbose("presentAd")
        // With no stored ad, the viewer gets an AD_ERROR "not found" and a fresh load starts, so a
        // later presentAd can succeed.
        adRewarded?.let {
            hasVideoPlayed = false
            adRewarded?.show(AdTypeManager.instance?.activity, this)
        } ?: run {
            adViewerListener?.onNetworkAdError(this, NetworkAdPresentationError(
                    NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR, "not found")
            )
            loadAdRewarded()
        }
    }

    override fun pause() {
        logger.verbose("pause")
    }

    override fun resume() {
        logger.verbose("resume")
    }

    override fun reset() {
        // Restores the requested values to the defined ones before discarding the ad, since after
        // a load they describe the old ad's mediated source.
        requestedNetwork = definedNetwork
        requestedTag = definedTag

        logger.verbose("reset")
        this.selfDestroy()
        loadAdRewarded()
    }

    override fun selfDestroy() {
        logger.verbose("reset")
        adRewarded = null
    }

    private fun loadAdRewarded() {
        // Until a load succeeds, requestedNetwork and requestedTag report the defined values;
        // onAdLoaded overwrites them.
        requestedNetwork = definedNetwork
        requestedTag = definedTag

        val activity = AdTypeManager.instance?.activity

        // definedTag serves as the ad unit id. The !! throws if the manager has no activity at
        // load time.
        RewardedAd.load(activity!!, definedTag, AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        adRewarded = null
                        // Plain no-fill and mediation no-fill both map to NO_FILL, and every other
                        // code maps to OTHER; the SDK message is kept in both cases.
                        val error = if (adError.code == AdRequest.ERROR_CODE_NO_FILL ||
                                adError.code == AdRequest.ERROR_CODE_MEDIATION_NO_FILL) {
                            NetworkAdRequestError(NetworkAdRequestError.NetworkAdRequestErrorType.NO_FILL, adError.message)
                        } else {
                            NetworkAdRequestError(NetworkAdRequestError.NetworkAdRequestErrorType.OTHER, adError.message)
                        }
                        adLoaderListener?.onNetworkFailedLoadAd(this@AdMobRewardedVideoNetworkAd, error = error)
                    }

                    override fun onAdLoaded(rewardedAd: RewardedAd) {
                        adRewarded = rewardedAd
                        // Overwritten with values derived from the response info, so listeners
                        // notified next see the source that filled this ad.
                        requestedNetwork = rewardedAd.responseInfo.mediatedNetwork()
                        requestedTag = rewardedAd.responseInfo.mediatedTag()

                        logger.verbose(LOG_LOADED)
                        adLoaderListener?.onNetworkFinishLoadAd(this@AdMobRewardedVideoNetworkAd)

                        // The callback is attached to the ad just stored, after the loader
                        // listener has been told the load finished.
                        createRewardedListener()
                    }
                })
    }

    private fun createRewardedListener() {
        adRewarded?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                adRewarded = null
                // hasVideoPlayed is true only if onUserEarnedReward fired during this show, so
                // dismissal is then reported as a reward with null and 0 instead of a close.
                if (!hasVideoPlayed) {
                    adViewerListener?.onNetworkAdClosed(this@AdMobRewardedVideoNetworkAd)
                } else {
                    adViewerListener?.onNetworkAdRewarded(this@AdMobRewardedVideoNetworkAd, null, 0)
                }
                hasVideoPlayed = false
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                adRewarded = null
                adViewerListener?.onNetworkAdError(this@AdMobRewardedVideoNetworkAd, NetworkAdPresentationError(
                        NetworkAdPresentationError.NetworkAdPresentationErrorType.AD_ERROR, adError?.message))
            }

            override fun onAdShowedFullScreenContent() {
                adViewerListener?.onNetworkAdOpened(this@AdMobRewardedVideoNetworkAd)
                // Clearing on open makes isLoaded() false while the ad is still on screen, so the
                // same ad cannot be presented twice.
                adRewarded = null
            }
        }
    }

    /**
     * The reward item's type and amount are ignored; only the fact that a reward was earned is
     * kept.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) {
        hasVideoPlayed = true
    }
}
