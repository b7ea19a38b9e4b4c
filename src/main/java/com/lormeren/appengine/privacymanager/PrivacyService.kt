/*
 * Talks to a remote regulation service over HTTP. It fetches an app's regulation configuration
 * through two URL schemes, posts a user's consent, and posts requests to export or delete user
 * data. Every method builds a Request against EnvironmentManager's privacy host with the same
 * connect and read timeouts, logs it, and hands it to a loader. Results reach the caller only
 * through the callbacks passed in. Configuration loads use TrackedUrlLoader so both callbacks
 * receive its LoadMetrics, while the posts use UrlLoader and treat only HTTP 200 as success. The
 * class keeps no state beyond its logger and constants.
 */
package com.lormeren.appengine.privacymanager

import android.os.Build
import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.configuration.EnvironmentManager
import com.lormeren.appengine.http.HttpMethod
import com.lormeren.appengine.http.LoadMetrics
import com.lormeren.appengine.http.Request
import com.lormeren.appengine.http.TrackedUrlLoader
import com.lormeren.appengine.http.UrlLoader
import com.lormeren.appengine.info.ApplicationInfo
import com.lormeren.appengine.log.Logger
import com.lormeren.appengine.privacymanager.jsonmodel.CompleteUserConsent
import com.lormeren.appengine.privacymanager.jsonmodel.RegulationConfiguration
import com.lormeren.appengine.privacymanager.jsonmodel.v3.CountryRegulationResponse
import com.google.gson.Gson

class PrivacyService {

    private val logger = Logger.getLogger("AppEngine [PRIVACY]", this::class.java.simpleName)
    /**
     * Passed to TrackedUrlLoader with the request and counted in seconds, unlike the two
     * millisecond socket timeouts below.
     */
    private val LOAD_CONFIG_TIMEOUT_IN_SEC = 8
    private val CONNECT_TIMEOUT_IN_MS = 12000
    private val READ_TIMEOUT_IN_MS = 12000

    fun loadConfiguration(
        appId: String,
        appVersion: String,
        advertisingId: String,
        onSuccess: (RegulationConfiguration, LoadMetrics) -> Unit,
        onFailure: (LoadMetrics) -> Unit
    ) {

        // The advertising ID travels as the last path segment here, whereas the v3 call sends it
        // in headers. appId and appVersion are inserted as given, without escaping.
        val url = "${EnvironmentManager.remotePrivacyConfigHost()}/jogatina-client-service/mobile/regulation/2/$appId/$appVersion/$advertisingId"
        val request = Request(
            HttpMethod.GET,
            url
        ).apply {
            connectTimeout = CONNECT_TIMEOUT_IN_MS
            readTimeout = READ_TIMEOUT_IN_MS
        }

        logger.verbose("Loading configuration: $url")

        // The success and failure lambdas read loader.metrics when they run, so the metrics they
        // log and forward describe this load.
        val loader = TrackedUrlLoader(request, LOAD_CONFIG_TIMEOUT_IN_SEC)
        loader.execute(
            RegulationConfiguration::class.java,
            {
                logger.verbose("Configuration loaded [${loader.metrics.loadTimeInSec} sec] - $it")
                onSuccess(it, loader.metrics)
            },
            { error ->
                logger.error("Error loading config [${loader.metrics.loadTimeInSec} sec] [${error.status}] [msg = ${error.msg}]")
                onFailure(loader.metrics)
            }
        )
    }

    fun loadConfigurationV3(
        appId: String,
        appVersion: String,
        advertisingId: String,
        onSuccess: (CountryRegulationResponse, LoadMetrics) -> Unit,
        onFailure: (LoadMetrics) -> Unit
    ) {
        // The last segment is the device API level as a float, so for example SDK 33 becomes
        // "33.0" in the path.
        val url = "${EnvironmentManager.remotePrivacyConfigHost()}/jogatina-client-service/mobile/regulation/v3/$appId/$appVersion/${Build.VERSION.SDK_INT.toFloat()}"
        val request = Request(
            HttpMethod.GET,
            url
        ).apply {
            connectTimeout = CONNECT_TIMEOUT_IN_MS
            readTimeout = READ_TIMEOUT_IN_MS
            // The same advertising ID is sent under both header names.
            headers = mapOf(
                "idfa" to advertisingId,
                "idfv" to advertisingId
            )
        }


        logger.verbose("Loading configuration: $url")

        val loader = TrackedUrlLoader(request, LOAD_CONFIG_TIMEOUT_IN_SEC)
        loader.execute(
            CountryRegulationResponse::class.java,
            {
                logger.verbose("Configuration loaded [${loader.metrics.loadTimeInSec} sec] - $it")
                onSuccess(it, loader.metrics)
            },
            { error ->
                logger.error("Error loading config [${loader.metrics.loadTimeInSec} sec] [${error.status}] [msg = ${error.msg}]")
                onFailure(loader.metrics)
            }
        )
    }

    fun sendConsent(
        appId: String,
        consent: CompleteUserConsent,
        onSuccess: () -> Unit = {},
        onFailure: () -> Unit = {}
    ) {
        // An appId of "0" counts as success without any network call, so callers cannot tell it
        // apart from a real 200.
        if (appId == "0") {
            logger.verbose("AppId = 0. Consent will not be sent.")
            onSuccess()
            return
        }

        val url = "${EnvironmentManager.remotePrivacyConfigHost()}/jogatina-client-service/mobile/regulation/2/$appId/consent"
        val request = Request(
            HttpMethod.POST,
            url
        ).apply {
            connectTimeout = CONNECT_TIMEOUT_IN_MS
            readTimeout = READ_TIMEOUT_IN_MS
            // The whole consent object is serialized with Gson as the JSON body.
            bodyData = Gson().toJson(consent)
        }
        logger.verbose("Sending consent: $url")
        logger.verbose("Consent (request body data): ${request.bodyData}")

        UrlLoader(request).execute {
            // Only exactly 200 counts as success. Any other status, such as 201 or 204, is logged
            // and sent to onFailure.
            if (it.httpStatus == 200) {
                onSuccess()
            } else {
                logger.error("[CONFIG] HTTP Response error status: ${it.httpStatus}")
                onFailure()
            }
        }
    }

    /**
     * An optional free-text note; when present it is sent as userRequest with an EXPORT request.
     */
    fun sendDownloadUserDataRequest(
        appId: String,
        name: String,
        email: String,
        text: String?,
        onSuccess: () -> Unit,
        onFailure: () -> Unit = {}
    ) = sendDataExportRequest(appId, name, email, text, false, onSuccess, onFailure)


    /**
     * Deletion never carries a user note, so text is passed as null with isDelete set to true.
     */
    fun sendDeleteUserDataRequest(
        appId: String,
        name: String,
        email: String,
        onSuccess: () -> Unit,
        onFailure: () -> Unit = {}
    ) = sendDataExportRequest(appId, name, email, null, true, onSuccess, onFailure)

    private fun sendDataExportRequest(
        appId: String,
        name: String?,
        email: String?,
        text: String?,
        isDelete: Boolean,
        onSuccess: () -> Unit,
        onFailure: () -> Unit = {}
    ) {
        // Precondition: a name and a non-empty email are needed, or onFailure runs at once without
        // a request. An empty name still passes.
        if ((name == null) || (email == null) || (email.isEmpty())) {
            onFailure()
            return
        }

        val map = HashMap<String, Any?>()

        // The advertising ID and app version are read from shared singletons when the call is
        // made, not supplied by the caller.
        map["advertisingId"] = AppEngine.instance().advertisingId
        map["appVersion"] = ApplicationInfo.getInstance().appVersion
        map["email"] = email
        map["name"] = name
        // When text is null the userRequest key is left out of the body entirely.
        if (text != null) map["userRequest"] = text

        if (isDelete)
            map["regulationRequest"] = "DELETE"
        else
            map["regulationRequest"] = "EXPORT"

        val url = "${EnvironmentManager.remotePrivacyConfigHost()}/jogatina-client-service/mobile/regulation/$appId/requestData"
        val request = Request(
            HttpMethod.POST,
            url
        ).apply {
            connectTimeout = CONNECT_TIMEOUT_IN_MS
            readTimeout = READ_TIMEOUT_IN_MS
            bodyData = Gson().toJson(map)
        }
        logger.verbose("Sending data export request: $url")
        logger.verbose("Request body data: ${request.bodyData}")

        // Uses the same status rule as sendConsent: 200 calls onSuccess, and any other status is
        // logged and calls onFailure.
        UrlLoader(request).execute {
            if (it.httpStatus == 200) {
                onSuccess()
            } else {
                logger.error("[CONFIG] HTTP Response error status: ${it.httpStatus}")
                onFailure()
            }
        }
    }
}
