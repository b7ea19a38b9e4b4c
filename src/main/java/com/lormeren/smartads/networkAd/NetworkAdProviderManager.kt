/*
 * Starts the third-party ad SDKs from one process-wide object and tracks which networks have
 * finished starting. initializeAdNetworks stores the callback and marks AppLovin and Amazon as not
 * started. It then starts Yahoo and AppLovin MAX on the UI thread. When AppLovin finishes
 * initializing, it is marked done and the stored callback runs. initializeAmazon is called on its
 * own and marks Amazon done before it returns. AppLovin consent comes from the Privacy Manager
 * MONETIZATION permission, both at startup and in updateProvidersGDPRConsent.
 */
package com.lormeren.smartads.networkAd

import android.app.Activity
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.lormeren.appengine.http.Reachability
import com.lormeren.appengine.log.Logger
import com.lormeren.appengine.privacymanager.PrivacyManager
import com.lormeren.appengine.privacymanager.jsonmodel.Permission
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderType
import com.lormeren.smartads.adtype.AdTypeManager
import com.lormeren.smartads.common.consent
import com.lormeren.smartads.common.runOnUIThread
import com.lormeren.smartads.entity.NetworkConfigModel
import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.helper.URLHelper
import com.yahoo.ads.YASAds
import java.util.EnumMap

object NetworkAdProviderManager {

    /**
     * Becomes true only at the end of initializeAmazon; nothing here sets it back to false.
     */
    var isInitializationAmazon = false

    private val logger = Logger.getLogger("SmartAds", NetworkAdProviderManager::class.java.simpleName)
    /**
     * Only networks present as keys are tracked; setInitializationAsFinished ignores any other
     * network.
     */
    private val networksInitializationStatus: EnumMap<NetworkModel, Boolean> = EnumMap(NetworkModel::class.java)
    /**
     * Kept so the asynchronous AppLovin completion block can call it later. Each
     * initializeAdNetworks call replaces it.
     */
    private var providerInitializationListener: (() -> Unit)? = null

    fun initializeAdNetworks(activity: Activity, tags: EnumMap<NetworkModel, ArrayList<NetworkConfigModel>>, onProvidersInitialized: () -> Unit) {
        providerInitializationListener = onProvidersInitialized

        // Must run before the SDKs start so their completions find their keys. Calling it again
        // resets both networks to false.
        populateNetworksInitializationStatus()

        // onProvidersInitialized runs once AppLovin MAX has finished initializing, so the
        // controllers it builds can load ads at once.
        runOnUIThread {
            initializeYahoo(activity)
            initializeAppLovinMax(activity, PrivacyManager.getPermission(ProviderType.MONETIZATION, NetworkModel.APPLOVIN.privacyName))
        }
    }

    /**
     * Updates the AppLovinMax user consent from the MONETIZATION permission of the Privacy Manager.
     *
     * @param activity Android activity
     */
    fun updateProvidersGDPRConsent(activity: Activity) {
        val gdprPermission = PrivacyManager.getPermission(ProviderType.MONETIZATION, NetworkModel.APPLOVIN.privacyName)

        logPrivacy("Updating AppLovinMax consent to '$gdprPermission'")
        // A null permission leaves AppLovin's current consent setting unchanged.
        gdprPermission?.apply { AppLovinPrivacySettings.setHasUserConsent(this.consent(), activity) }
    }

    private fun populateNetworksInitializationStatus() {
        networksInitializationStatus[NetworkModel.APPLOVIN] = false
        networksInitializationStatus[NetworkModel.AMAZON] = false
    }

    private fun setInitializationAsFinished(network: NetworkModel) {
        // This guard means a finish for a network that was never registered changes nothing.
        if (networksInitializationStatus.containsKey(network)) {
            networksInitializationStatus[network] = true
            callListenerIfInitializationFinished()
        }
    }

    private fun callListenerIfInitializationFinished() {
        val connectedNetworks = networksInitializationStatus.filterValues { initialized -> initialized }

        if (connectedNetworks.isEmpty()) networksInitializationStatus.clear()
    }

    private fun getParameterFromFirstTag(tags: List<NetworkConfigModel>?, paramName: String, network: NetworkModel): String? {
        var parameterValue: String? = null

        if (tags != null) {
            try {
                when {
                    tags.isNotEmpty() -> parameterValue = URLHelper.decodeQueryString(tags.first().value)[paramName]
                    else -> logger.error("Could not initialize ${network.name}. $paramName is null")
                }
            } catch (e: Exception) {
                logger.error("Could not parse ${network.name} $paramName [tags = $tags]")
                parameterValue = null
            }
        }

        return parameterValue
    }

    private fun initializeAppLovinMax(activity: Activity, model: Permission?) {
        // Sets the mediation provider on the default instance before the keyed instance below is
        // initialized.
        AppLovinSdk.getInstance(activity).apply { mediationProvider = "max" }

        AppLovinSdk.getInstance("YOUR_APPLOVIN_SDK_KEY", AppLovinSdkSettings(activity), activity).apply {
            // Consent is applied before initializeSdk, so the SDK starts with it; a null
            // permission sets nothing.
            model?.let { AppLovinPrivacySettings.setHasUserConsent(it.consent(), activity) }
            initializeSdk {
                // Marks AppLovin done before invoking the callback, so the status map is up to
                // date when the callback runs.
                setInitializationAsFinished(NetworkModel.APPLOVIN)
                providerInitializationListener?.invoke()
                logger.verbose("Finish Initialized AppLovinSdk SDK)")
            }
        }

        // Verbose AppLovin logging is turned on only when Reachability reports an intranet.
        if (Reachability.isIntranet()) AppLovinSdk.getInstance(activity).settings.setVerboseLogging(true)
    }

    private fun initializeYahoo(activity: Activity) {
        logPrivacy("Initializing yahoo...)")
        YASAds.initialize(activity.application, "YOUR_YAHOO_SITE_ID")

        logger.debug("[STD][INT][YAHOO] initializeYahoo ")
    }

    private fun logPrivacy(msg: String) {
        logger.verbose("[PRIVACY] $msg")
    }

    fun initializeAmazon(activity: Activity) {
        logPrivacy("Initializing amazon SDK Max...)")
        AdRegistration.getInstance(AdTypeManager.amazonAppId, activity)
        // Tells Amazon that its bids go through MAX mediation, then sets the MRAID versions, the
        // custom policy, and test mode from AdTypeManager.testModel.
        AdRegistration.setAdNetworkInfo(DTBAdNetworkInfo(DTBAdNetwork.MAX))
        AdRegistration.setMRAIDSupportedVersions(arrayOf("1.0", "2.0", "3.0"))
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
        AdRegistration.enableTesting(AdTypeManager.testModel)

        logPrivacy("Finish Initialized amazon SDK Max...)")
        // This only takes effect if initializeAdNetworks has already registered AMAZON. It does
        // not invoke providerInitializationListener.
        setInitializationAsFinished(NetworkModel.AMAZON)

        isInitializationAmazon = true
        logger.debug("[STD][INT][AMZN] initializeAmazon [testMode:${AdTypeManager.testModel}] [amazonAppId:${AdTypeManager.amazonAppId}")
    }
}
