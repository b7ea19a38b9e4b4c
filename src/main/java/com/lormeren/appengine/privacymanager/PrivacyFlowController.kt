/*
 * Runs the privacy consent flow at startup. It first resends any consent the server has not yet
 * confirmed, then loads the regulation configuration from the server, falling back to the cached
 * copy and then the embedded file when that load fails. A server configuration decides whether
 * permissions are granted outright, taken from an existing consent or opt-out group, or asked of
 * the user through the Initial Consent activity. A fallback configuration uses a cached consent or
 * its offline behavior. Results go to the shared PrivacyManager state and to PrivacyCacheManager,
 * and the listener's onFlowFinished is called once permissions are settled, including when no
 * configuration can be found at all.
 */
package com.lormeren.appengine.privacymanager

import android.app.Activity
import android.content.Intent

import androidx.core.content.ContextCompat

import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.appengine.eventdispatcher.IEventObserver
import com.lormeren.appengine.eventdispatcher.events.Event
import com.lormeren.appengine.http.LoadMetrics
import com.lormeren.appengine.http.LoadStatus
import com.lormeren.appengine.info.ApplicationInfo
import com.lormeren.appengine.log.Logger
import com.lormeren.appengine.privacymanager.activity.InitialConsentActivity
import com.lormeren.appengine.privacymanager.activity.model.SimpleUserConsent
import com.lormeren.appengine.privacymanager.filemanager.PrivacyCacheManager
import com.lormeren.appengine.privacymanager.filemanager.PrivacyEmbeddedFileManager
import com.lormeren.appengine.privacymanager.jsonmodel.CompleteUserConsent
import com.lormeren.appengine.privacymanager.jsonmodel.Permission
import com.lormeren.appengine.privacymanager.jsonmodel.PermissionGroup
import com.lormeren.appengine.privacymanager.jsonmodel.ProviderType
import com.lormeren.appengine.privacymanager.jsonmodel.RegulationConfiguration
import com.lormeren.appengine.privacymanager.jsonmodel.UserConsent
import com.lormeren.appengine.privacymanager.jsonmodel.v3.CountryRegulationResponse
import com.lormeren.appengine.utils.appendQueryStringField

/**
 * Receives the Initial Consent activity's show, close and load callbacks; the load callbacks
 * record timing in initialConsentMetrics.
 */
class PrivacyFlowController : InitialConsentActivity.InitialConsentActivityListener {

    internal val logger = Logger.getLogger("AppEngine [PRIVACY]", this::class.java.simpleName)

    private val privacyService = PrivacyService()

    /**
     * Set by runPrivacyFlow. The public requestConsentFromUser also reports through it, so if no
     * flow has run yet, that completion goes unreported.
     */
    private var listener: IPrivacyFlowControllerListener? = null

    /**
     * Global metrics for regulation config loading from API.
     */
    var regulationConfigMetrics: LoadMetrics? = null

    /**
     * Global metrics for Initial Consent
     */
    var initialConsentMetrics: LoadMetrics? = null
    /**
     * Counts every load start reported by the consent activity over this controller's lifetime;
     * nothing here resets it.
     */
    var initialConsentLoadAttempts = 0


    /**
     * Raised when the consent activity is launched and lowered only by onInitialConsentClosed, so
     * it stays true if the activity never reports closing.
     */
    var isRequestingInitialConsentFromUser = false


    fun runPrivacyFlow(
            appId: String,
            advertisingId: String,
            listener: IPrivacyFlowControllerListener,
            activity: Activity
    ) {
        logger.verbose("Starting privacy flow...")
        this.listener = listener

        // Loading waits until the pending-consent attempt ends, whether it succeeds or fails, so
        // an earlier answer goes out before a new configuration is fetched.
        tryToSendPreviousUserResponse(appId) {
            val appVersion = ApplicationInfo.getInstance().appVersion
            privacyService.loadConfigurationV3(appId, appVersion, advertisingId,
                    { response, metrics ->
                        regulationConfigMetrics = metrics
                        logger.verbose("Configuration loaded from: server")

                        logger.verbose("Saving configuration ${response.countryRegulation?.configId} on cache")
                        // Cached in converted form, so a later failed load reads back the same
                        // RegulationConfiguration the server path used.
                        val config = convertDataRegulation(response)
                        PrivacyCacheManager.saveConfiguration(config)
                        handleRemoteConfiguration(config, activity)
                    },
                    { metrics ->
                        regulationConfigMetrics = metrics

                        logger.verbose("Could not load configuration from server")
                        logger.verbose("Trying to load configuration from cache")

                        // Fallback order is the cache first, then the embedded file; the cache
                        // holds the last server configuration saved on the success path.
                        val config = PrivacyCacheManager.getConfiguration()
                                ?.also { logger.verbose("Configuration loaded from: cache") }
                                ?: run {
                                    logger.verbose("Configuration not found on cache")
                                    PrivacyEmbeddedFileManager.getPrivacyConfigurationFile()
                                            .also { logger.verbose("Configuration loaded from: embedded file") }
                                }

                        // handleLocalConfiguration calls onFlowFinished itself, so the listener is
                        // called here only when neither the cache nor the embedded file produced a
                        // configuration.
                        config?.let { handleLocalConfiguration(it) } ?: listener?.onFlowFinished()
                    }
            )
        }
    }

    private fun tryToSendPreviousUserResponse(gameId: String, onFinished: () -> Unit) {
        logger.verbose("Trying to send previous user response")
        // On failure the pending consent stays in the cache, so the next run of the flow tries it
        // again; either outcome continues the flow through onFinished.
        PrivacyCacheManager.getPendingConsent()?.let { consent ->
            privacyService.sendConsent(gameId,
                    consent,
                    {
                        logger.verbose("Consent sent with success!")
                        PrivacyCacheManager.clearPendingConsent()
                        onFinished()
                    },
                    {
                        logger.error("Error sending user consent to the server!")
                        onFinished()
                    }
            )
        } ?: run {
            logger.verbose("No pending consent to send")
            onFinished()
        }
    }

    private fun handleLocalConfiguration(config: RegulationConfiguration) {
        logger.verbose("Using privacy configuration: ${config.id}")
        PrivacyManager.currentConfig = config

        // A cached consent takes priority over the offline behavior, and the configuration's
        // override group still applies to it.
        val cachedConsent = PrivacyCacheManager.getConsent()
        if (cachedConsent != null) {
            logger.verbose("Cached consent found! Using it")
            handleExistingConsent(cachedConsent, config.overrideConsent, PermissionSource.CACHED_USER_CONSENT)

        } else {
            logger.verbose("Using OFFLINE configuration")
            // With no offline behavior, permissions are left as they were.
            config.offlineBehavior?.let {
                PrivacyManager.updatePermissions(it, PermissionSource.OFFLINE_CONFIG)
            }
        }

        listener?.onFlowFinished()
    }

    private fun handleRemoteConfiguration(config: RegulationConfiguration, activity: Activity) {
        logger.verbose("Using privacy configuration: ${config.id}")
        PrivacyManager.currentConfig = config

        // Branches are checked in order and only the first match runs. A consentRequired that is
        // null does not count as false, so such a configuration falls through to the later checks.
        when {
            config.consentRequired == false -> {
                logger.verbose("Consent NOT required")
                PrivacyManager.updatePermissions(PermissionGroup(Permission.ON, Permission.ON, Permission.ON, Permission.ON), PermissionSource.PERMISSION_NOT_REQUIRED)
                listener?.onFlowFinished()
            }

            // The server already holds this answer, so it is applied and cached without being sent
            // again.
            config.consent != null -> {
                logger.verbose("Consent required and user already responded")
                handleExistingConsent(config.consent, config.overrideConsent, PermissionSource.SERVICE_USER_CONSENT)
                listener?.onFlowFinished()
            }

            config.forceOptOut != null -> {
                logger.verbose("Force Opt-out ON: using opt-out configuration")
                PrivacyManager.updatePermissions(config.forceOptOut, PermissionSource.OPTOUT_CONFIG)
                listener?.onFlowFinished()
            }

            else -> {// new user response is required
                logger.verbose("Requesting user consent")
                // If there is no package config, no consent screen is opened and the local
                // configuration is used, as when the screen fails.
                PrivacyManager.currentConfig!!.packageConfig?.let { packageConfig ->
                    requestConsentFromUser(
                        packageConfig.url,
                        PrivacyManager.currentConfig!!.packageLoadingTimeout,
                        activity,
                        { consent ->
                            config.regulationType?.let{
                                // When the configuration has no regulation type, the reply is
                                // dropped without being saved or sent, but the flow still
                                // finishes.
                                handleNewConsent(consent, config.overrideConsent, it)
                            }
                            listener?.onFlowFinished()
                        },
                        { handleLocalConfiguration(config) }
                    )
                } ?: handleLocalConfiguration(config)
            }
        }
    }

    /**
     * Requests user consent using the current configuration.
     */
    fun requestConsentFromUser() {
        // Reuses the configuration chosen by the last flow and opens the screen over the app's
        // current activity; handleLocalConfiguration is the fallback if the screen fails to
        // present.
        PrivacyManager.currentConfig?.let { config ->

            requestConsentFromUser(
                config.packageConfig?.url.toString(),
                config.packageLoadingTimeout,
                AppEngine.instance().currentActivity,
                { consent ->
                    config.regulationType?.let {
                        handleNewConsent(consent, config.overrideConsent, it)
                    }
                    listener?.onFlowFinished()
                },
                { handleLocalConfiguration(config) }

            )

        } ?: run {
            logger.error("Could not request consent from user: config not found on cache!")
        }

    }

    /**
     * Unlike handleExistingConsent, this also records the consent as pending and sends it to the
     * server. permissions and consentLevel are asserted non-null, so a consent missing either
     * throws right after the cache save.
     */
    fun handleNewConsent(consent: UserConsent, overrideConfig: PermissionGroup?, regulationType: String?) {
        logger.verbose("Saving current consent on cache (consent level = ${consent.consentLevel})")
        PrivacyCacheManager.saveConsent(consent)

        PrivacyManager.updatePermissions(consent.permissions!!, consent.consentLevel!!, PermissionSource.USER_CONSENT)

        if (overrideConfig != null) {
            logger.verbose("Override mode ON: overriding user response (for negative consents)")
            // Each call passes Permission.OFF together with the matching value from the override
            // group; only analytics, crash and push are handed to overridePermission.
            PrivacyManager.overridePermission(ProviderType.ANALYTICS, Permission.OFF, overrideConfig.analytics, PermissionSource.OVERRIDE_CONFIG)
            PrivacyManager.overridePermission(ProviderType.CRASH, Permission.OFF, overrideConfig.crash, PermissionSource.OVERRIDE_CONFIG)
            PrivacyManager.overridePermission(ProviderType.PUSH, Permission.OFF, overrideConfig.push, PermissionSource.OVERRIDE_CONFIG)
        }

        val adId = AppEngine.instance().advertisingId
        val version = ApplicationInfo.getInstance().appVersion
        val completeConsent = CompleteUserConsent(consent, regulationType, adId, version)

        // keeps the consent pending until the server confirms it was received
        PrivacyCacheManager.savePendingConsent(completeConsent)

        // Sent under the application identifier. If this fails, the pending copy is resent by
        // tryToSendPreviousUserResponse on the next runPrivacyFlow.
        privacyService.sendConsent(
                ApplicationInfo.getInstance().appIdentifier,
                completeConsent,
                {
                    logger.verbose("Consent sent with success!")
                    PrivacyCacheManager.clearPendingConsent()
                }, {
            logger.error("Error sending user consent to the server!")
        }
        )
    }

    /**
     * Used for answers that are already known, from the cache or the server, so it only caches and
     * applies them and sends nothing.
     */
    private fun handleExistingConsent(consent: UserConsent, overrideConfig: PermissionGroup?, permissionSource: PermissionSource) {
        logger.verbose("Saving current consent on cache (consent level = ${consent.consentLevel})")
        PrivacyCacheManager.saveConsent(consent)

        PrivacyManager.updatePermissions(consent.permissions, consent.consentLevel, permissionSource)

        if (overrideConfig != null) {
            logger.verbose("Override mode ON: overriding user response (for negative consents)")
            PrivacyManager.overridePermission(ProviderType.ANALYTICS, Permission.OFF, overrideConfig.analytics, PermissionSource.OVERRIDE_CONFIG)
            PrivacyManager.overridePermission(ProviderType.CRASH, Permission.OFF, overrideConfig.crash, PermissionSource.OVERRIDE_CONFIG)
            PrivacyManager.overridePermission(ProviderType.PUSH, Permission.OFF, overrideConfig.push, PermissionSource.OVERRIDE_CONFIG)
        }
    }

    /**
     * Opens the Initial Consent activity and listens for its reply.
     */
    private fun requestConsentFromUser(
            url: String,
            packageLoadingTimeout: Int?,
            activity: Activity,
            onConsentReplied: (UserConsent) -> Unit,
            onError: () -> Unit
    ) {

        isRequestingInitialConsentFromUser = true

        val intent = Intent(activity, InitialConsentActivity::class.java)
        intent.putExtra(
                "url",
                url.appendQueryStringField("page", "initial-consent")
        )

        // A null timeout leaves the extra out of the intent entirely.
        packageLoadingTimeout?.let {
            intent.putExtra("packageLoadingTimeout", it)
        }

        val eventDispatcher = EventDispatcher.getInstance()
        // Both events are cleared first to drop observers left from an earlier request. Each
        // observer removes only itself when it fires, so the one that did not fire would otherwise
        // remain and also answer this request.
        eventDispatcher.removeObservers("PrivacyEvent_InitialConsentReplied")
        eventDispatcher.removeObservers("PrivacyEvent_InitialConsentFailedToPresent")

        eventDispatcher.addObserver("PrivacyEvent_InitialConsentReplied", object : IEventObserver {
            override fun notifyEvent(event: Event?) {

                // The event must carry a SimpleUserConsent under "consent"; a null event or
                // another type throws here.
                val replied = event!!.attributes["consent"] as SimpleUserConsent

                // The consent is tied to PrivacyManager.currentConfig as it stands when the reply
                // arrives, and a null currentConfig or packageConfig throws.
                onConsentReplied(
                        UserConsent(
                                PrivacyManager.currentConfig!!.id,
                                PrivacyManager.currentConfig!!.packageConfig!!,
                                replied.consentLevel,
                                replied.permissions,
                                replied.consentScreen
                        )
                )

                // Removed after the callback, so each observer serves at most one reply.
                EventDispatcher.getInstance().removeObserver("PrivacyEvent_InitialConsentReplied", this)
            }
        })

        eventDispatcher.addObserver("PrivacyEvent_InitialConsentFailedToPresent", object : IEventObserver {
            override fun notifyEvent(event: Event?) {
                onError()

                EventDispatcher.getInstance().removeObserver("PrivacyEvent_InitialConsentFailedToPresent", this)
            }
        })

        ContextCompat.startActivity(activity, intent, null)

    }

    override fun onInitialConsentShow() {}

    override fun onInitialConsentClosed() {
        isRequestingInitialConsentFromUser = false
    }

    override fun onLoadingInitialConsentStarted() {
        // Each attempt replaces initialConsentMetrics, so the success, error and timeout callbacks
        // measure only the latest attempt.
        initialConsentLoadAttempts += 1
        initialConsentMetrics = LoadMetrics()
        initialConsentMetrics!!.onLoadStarted()
    }

    override fun onLoadingInitialConsentSuccess() {
        // The !! here and in the error and timeout callbacks assumes
        // onLoadingInitialConsentStarted ran first; otherwise they throw.
        initialConsentMetrics!!.onLoadSuccess()
        logger.verbose("Initial Consent loaded [${initialConsentMetrics!!.loadTimeInSec} sec]")
    }

    override fun onLoadingInitialConsentError() {
        initialConsentMetrics!!.onLoadError(LoadStatus.ERROR)
    }

    override fun onLoadingInitialConsentTimeout() {
        initialConsentMetrics!!.onLoadError(LoadStatus.TIMEOUT)
    }


    /**
     * Maps the server's countryRegulation onto the configuration model. When it is absent, id and
     * packageLoadingTimeout fall back to 0, and forceOptOut is always null in the result.
     */
    private fun convertDataRegulation(configConvert: CountryRegulationResponse) : RegulationConfiguration{
        return RegulationConfiguration(
            id = configConvert.countryRegulation?.configId ?: 0,
            consent = configConvert.countryRegulation?.consentResponse,
            consentRequired = configConvert.countryRegulation?.consentRequired,
            regulationType = configConvert.countryRegulation?.regulationType.toString(),
            country = configConvert.countryRegulation?.country.toString(),
            privacyCenterEnabled = configConvert.countryRegulation?.privacyCenterEnabled,
            packageLoadingTimeout = configConvert.countryRegulation?.packageLoadingTimeout ?: 0,
            packageConfig = configConvert.countryRegulation?.countryRegulationPackage ,
            offlineBehavior = configConvert.countryRegulation?.offlineBehavior,
            overrideConsent = configConvert.countryRegulation?.overrideConsent,
            forceOptOut = null,
        )
    }

}
