/*
 * Routes IronSource demand-only interstitial and rewarded-video callbacks, which the SDK sends to
 * one global listener, to per-instance listeners kept in two maps keyed by instance id. The object
 * registers itself with the SDK when first touched, so callers initialize through
 * initAsInterstitial or initAsRewarded, register a listener, then request, check readiness and
 * show by instance id. Each SDK callback is logged and forwarded to the listener stored for its
 * id; callbacks for ids with no listener are only logged.
 */
package com.lormeren.smartads.networkAd.manager.ironSource

import android.app.Activity
import com.lormeren.appengine.privacymanager.jsonmodel.Permission
import com.lormeren.smartads.common.consent
import com.lormeren.smartads.entity.AdTypeModel
import com.lormeren.smartads.log.DefaultLogger
import com.lormeren.smartads.networkAd.NetworkAdRequestError
import com.lormeren.smartads.networkAd.NetworkAdRequestError.NetworkAdRequestErrorType
import com.lormeren.smartads.networkAd.manager.ironSource.IronSourceRouterListener.InterstitialListener
import com.lormeren.smartads.networkAd.manager.ironSource.IronSourceRouterListener.RewardedListener
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener

internal object IronSourceRouter : ISDemandOnlyInterstitialListener, ISDemandOnlyRewardedVideoListener {
    /**
     * All messages, rewarded ones included, are tagged with the interstitial log value.
     */
    private val logger = DefaultLogger(javaClass.simpleName, AdTypeModel.INTERSTITIAL.logValue)

    /**
     * Set to true by init and not cleared anywhere in this object; callers can read it before
     * initializing again.
     */
    var initialized = false
    /**
     * Keyed by IronSource instance id; adding again for the same id replaces the earlier listener,
     * and values are nullable, so readiness checks test the value as well as the key.
     */
    private val listenersInterstitial = HashMap<String, InterstitialListener?>()
    private val listenersRewarded = HashMap<String, RewardedListener?>()

    /**
     * Runs once on first access, so both SDK-wide listeners point at this router before any init
     * or load made through it.
     */
    init {
        IronSource.setISDemandOnlyInterstitialListener(this)
        IronSource.setISDemandOnlyRewardedVideoListener(this)
    }

    /**
     * Consent is handed to the SDK before initISDemandOnly so it applies from startup; both public
     * entry points pass a null mediationType, so setMediationType is skipped, and the SDK gets the
     * activity's baseContext.
     */
    private fun init(activity: Activity, appKey: String, adUnit: IronSource.AD_UNIT, mediationType: String?, permission: Permission) {
        logger.verbose("ISRouter | initISRouter")
        initialized = true
        IronSource.setConsent(permission.consent())
        if (mediationType != null) IronSource.setMediationType(mediationType)
        IronSource.initISDemandOnly(activity.baseContext, appKey, adUnit)
    }

    /**
     * Each init call starts the SDK for one ad unit only; using both interstitial and rewarded
     * runs initISDemandOnly twice, once per unit.
     */
    fun initAsInterstitial(activity: Activity, appKey: String, permission: Permission) {
        logger.verbose("ISRouter | as interstitial")
        init(activity, appKey, IronSource.AD_UNIT.INTERSTITIAL, null, permission)
    }

    fun addInterstitialListener(instanceId: String, listener: InterstitialListener) {
        listenersInterstitial[instanceId] = listener
    }

    /**
     * Loads whether or not a listener is registered; the outcome arrives through
     * onInterstitialAdReady or onInterstitialAdLoadFailed.
     */
    fun requestInterstitial(activity: Activity, instanceId: String) {
        logger.verbose("ISRouter | requestInterstitial - [instanceId = $instanceId]")
        IronSource.loadISDemandOnlyInterstitial(activity, instanceId)
    }

    /**
     * True only when a non-null listener exists for the id and the SDK reports the ad ready; an id
     * never passed to addInterstitialListener gives false even if the SDK holds an ad.
     */
    fun isInterstitialReady(instanceId: String): Boolean {
        return listenersInterstitial.containsKey(instanceId) && listenersInterstitial[instanceId] != null && IronSource.isISDemandOnlyInterstitialReady(instanceId)
    }

    /**
     * Only key presence is checked; with no entry an error is logged, nothing is shown and no
     * callback follows.
     */
    fun showInterstitial(instanceId: String) {
        logger.verbose("ISRouter | show - [instanceId = $instanceId]")
        if (listenersInterstitial.containsKey(instanceId)) {
            logger.verbose("ISRouter | showing interstitial")
            IronSource.showISDemandOnlyInterstitial(instanceId)
        } else logger.error("ISRouter | No listener found for instance $instanceId")
    }

    override fun onInterstitialAdReady(instanceId: String) {
        logger.verbose("ISRouter | onInterstitialAdReady(0) - [instanceId = $instanceId]")
        listenersInterstitial[instanceId]?.onAdLoaded()
    }

    override fun onInterstitialAdLoadFailed(instanceId: String, ironSourceError: IronSourceError) {
        logger.verbose("ISRouter | onInterstitialAdLoadFailed - [instanceId = $instanceId]")
        // Every load failure maps to error type OTHER carrying the SDK's message.
        listenersInterstitial[instanceId]?.onAdFailedToLoad(NetworkAdRequestError(NetworkAdRequestErrorType.OTHER, ironSourceError.errorMessage))
    }

    override fun onInterstitialAdOpened(instanceId: String) {
        logger.verbose("ISRouter | onInterstitialAdOpened - [instanceId = $instanceId]")
        listenersInterstitial[instanceId]?.onAdOpened()
    }

    override fun onInterstitialAdClosed(instanceId: String) {
        logger.verbose("ISRouter | onInterstitialAdClosed - [instanceId = $instanceId]")
        listenersInterstitial[instanceId]?.onAdClosed()
    }

    override fun onInterstitialAdShowFailed(instanceId: String, ironSourceError: IronSourceError) {
        logger.error("ISRouter | onInterstitialAdShowFailed - [instanceId = $instanceId] [error: $ironSourceError]")
        listenersInterstitial[instanceId]?.onAdShowFailed(ironSourceError.errorMessage)
    }

    /**
     * A click is reported to the listener as leaving the application.
     */
    override fun onInterstitialAdClicked(instanceId: String) {
        logger.verbose("ISRouter | onInterstitialAdShowSucceeded - [instanceId = $instanceId]")
        listenersInterstitial[instanceId]?.onAdLeftApplication()
    }

    fun initAsRewarded(activity: Activity, appKey: String, permission: Permission) {
        logger.verbose("ISRouter | as rewarded")
        init(activity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO, null, permission)
    }

    fun addRewardedListener(instanceId: String, listener: RewardedListener) {
        listenersRewarded[instanceId] = listener
    }

    /**
     * Loads regardless of registration; results come back through onRewardedVideoAdLoadSuccess or
     * onRewardedVideoAdLoadFailed.
     */
    fun requestRewarded(activity: Activity, instanceId: String) {
        logger.verbose("ISRouter | requestRewarded - [instanceId = $instanceId]")
        IronSource.loadISDemandOnlyRewardedVideo(activity, instanceId)
    }

    /**
     * Same rule as isInterstitialReady, but using the SDK's rewarded availability check.
     */
    fun isRewardedReady(instanceId: String): Boolean {
        return listenersRewarded.containsKey(instanceId) && listenersRewarded[instanceId] != null && IronSource.isISDemandOnlyRewardedVideoAvailable(instanceId)
    }

    /**
     * As with interstitials, a missing entry only logs an error.
     */
    fun showRewarded(instanceId: String) {
        logger.verbose("ISRouter | show - [instanceId = $instanceId]")
        if (listenersRewarded.containsKey(instanceId)) {
            logger.verbose("ISRouter | showing rewarded")
            IronSource.showISDemandOnlyRewardedVideo(instanceId)
        } else logger.error("ISRouter | No listener found for instance $instanceId")
    }

    /**
     * This callback may get null arguments; a null instanceId finds no listener because
     * addRewardedListener stores only non-null keys, and a null error yields the message "NO
     * MESSAGE".
     */
    override fun onRewardedVideoAdLoadFailed(instanceId: String?, ironSourceError: IronSourceError?) {
        val genericMsg = "NO MESSAGE"
        logger.verbose("ISRouter | onRewardedVideoAdLoadFailed - [instanceId = $instanceId] [ironSourceError = ${ironSourceError?.errorMessage ?: genericMsg }]")
        listenersRewarded[instanceId]?.onAdFailedToLoad(NetworkAdRequestError(NetworkAdRequestErrorType.OTHER, ironSourceError?.errorMessage ?: genericMsg))
    }

    override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
        logger.verbose("ISRouter | onRewardedVideoAdLoadSuccess - [instanceId = $instanceId]")
        listenersRewarded[instanceId]?.onAdLoaded()
    }

    override fun onRewardedVideoAdOpened(instanceId: String) {
        logger.verbose("ISRouter | onRewardedVideoAdOpened - [instanceId = $instanceId]")
        listenersRewarded[instanceId]?.onAdOpened()
    }

    override fun onRewardedVideoAdClosed(instanceId: String) {
        logger.verbose("ISRouter | onRewardedVideoAdClosed - [instanceId = $instanceId]")
        listenersRewarded[instanceId]?.onAdClosed()
    }

    override fun onRewardedVideoAdShowFailed(instanceId: String, ironSourceError: IronSourceError) {
        logger.verbose("ISRouter | onRewardedVideoAdShowFailed - [instanceId = $instanceId] [ironSourceError = ${ironSourceError.errorMessage}]")
        listenersRewarded[instanceId]?.onAdShowFailed(ironSourceError.errorMessage)
    }

    /**
     * Reward grants have no interstitial counterpart, so they reach only rewarded listeners.
     */
    override fun onRewardedVideoAdRewarded(instanceId: String?) {
        logger.verbose("ISRouter | onRewardedVideoAdRewarded - [instanceId = $instanceId]")
        listenersRewarded[instanceId]?.onAdRewarded()
    }

    /**
     * As for interstitials, a click is forwarded as leaving the application.
     */
    override fun onRewardedVideoAdClicked(instanceId: String?) {
        logger.verbose("ISRouter | onRewardedVideoAdClicked - [instanceId = $instanceId]")
        listenersRewarded[instanceId]?.onAdLeftApplication()
    }
}
