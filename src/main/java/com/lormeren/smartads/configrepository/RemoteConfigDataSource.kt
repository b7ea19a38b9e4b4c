/*
 * Fetches the ad configuration from a remote host and turns the response body into ConfigData,
 * reporting the outcome through the success and failure callbacks. getUrlCurrentEnvironment builds
 * the request URL: it picks the production or test host from the current environment, and when the
 * remote config value is non-empty it uses the versioned path, which carries a SHA-1 hex hash.
 * loadConfiguration hands retrieveJsonFromURL to AsyncTask.execute, so the request does not run on
 * the caller's thread. Only an HTTP 200 with a non-empty body reaches the parser; any other
 * status, a missing or empty body, or a null parse result ends in onFailure.
 */
package com.lormeren.smartads.configrepository

import android.content.Context
import android.os.AsyncTask
import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.configuration.EnvironmentManager
import com.lormeren.appengine.http.HttpMethod
import com.lormeren.appengine.http.Request
import com.lormeren.appengine.http.UrlLoader
import com.lormeren.appengine.log.Logger
import com.lormeren.smartads.common.isNullOrEmpty
import com.lormeren.smartads.common.replaceSinglePercent
import com.lormeren.smartads.configrepository.jsonModel.ConfigData
import org.json.JSONException
import java.net.URLDecoder
import java.security.MessageDigest

internal class RemoteConfigDataSource(
    val context: Context,
    private val applicationRemoteConfig: String,
    private val countryRemoteConfig: String,
    private val versionRemoteConfig: String
) : ConfigDataSource {

    /**
     * Read once when the object is built, so later changes to the remote value are not seen;
     * configVersion puts it before the application string, e.g. "3" and "app" give "3app", and
     * that joined string is what gets hashed.
     */
    private val valueRemoteConfig = AppEngine.instance().getStringRemoteConfig("smartads_config_version")
    private val configVersion = "$valueRemoteConfig$applicationRemoteConfig"

    private val INTRA = EnvironmentManager.smartAdsConfigHost() + "/client-service/mobile/config/banner/v5/%s?country=%s&version=%s"

    /**
     * Placeholder order differs from INTRA: application, hash, version, country, where INTRA takes
     * application, country, version; the format calls below pass arguments in the matching order.
     */
    private val INTRA_WITH_SAVE_VERSION = EnvironmentManager.smartAdsConfigHost() + "/client-service/mobile/config/banner/v5/%s/%s?version=%s&country=%s"

    private val INTRA_TESTE = EnvironmentManager.smartAdsConfigTestHost() + "/client-service/mobile/config/banner/v5/%s?country=%s&version=%s"

    private val INTRA_TESTE_WITH_SAVE_VERSION = EnvironmentManager.smartAdsConfigTestHost() + "/client-service/mobile/config/banner/v5/%s/%s?version=%s&country=%s"

    private val logger: Logger = Logger.getLogger("SmartAds", javaClass.simpleName)

    fun sha1(input: String): String =
        hashString("SHA-1", input)

    // Hex-encodes the digest of the input using lowercase characters
    private fun hashString(type: String, input: String): String {
        // Each digest byte becomes two characters, high nibble first, so SHA-1's 20 bytes give 40
        // characters.
        val HEX_CHARS = "0123456789abcdef"
        val bytes = MessageDigest
            .getInstance(type)
            .digest(input.toByteArray())
        val result = StringBuilder(bytes.size * 2)

        bytes.forEach {
            val i = it.toInt()
            // Masking with 0x0f keeps the index within 0..15 for negative bytes: 0xAF is -81 as
            // Int, shr 4 gives -6, and masking gives 10, which is 'a'; -81 and 0x0f is 15, which
            // is 'f', so the pair is "af".
            result.append(HEX_CHARS[i shr 4 and 0x0f])
            result.append(HEX_CHARS[i and 0x0f])
        }

        return result.toString()
    }

    // Uses the versioned endpoint when a remote config version is available
    fun getUrlCurrentEnvironment(): String =
        if(!valueRemoteConfig.isNullOrEmpty()) {
            // Only EnvironmentProduction uses the production host; every other environment goes to
            // the test host.
            if (EnvironmentManager.currentEnvironment() == EnvironmentManager.Environment.EnvironmentProduction)
                String.format(INTRA_WITH_SAVE_VERSION, applicationRemoteConfig, sha1(configVersion), versionRemoteConfig, countryRemoteConfig)
            else
                String.format(INTRA_TESTE_WITH_SAVE_VERSION, applicationRemoteConfig, sha1(configVersion), versionRemoteConfig, countryRemoteConfig)
        }
        else{
            if (EnvironmentManager.currentEnvironment() == EnvironmentManager.Environment.EnvironmentProduction)
                String.format(INTRA, applicationRemoteConfig, countryRemoteConfig, versionRemoteConfig)
            else
                String.format(INTRA_TESTE, applicationRemoteConfig, countryRemoteConfig, versionRemoteConfig)
        }

    /**
     * The URL is rebuilt here for the log line and again for the request, so the hash is computed
     * twice per load.
     */
    override fun loadConfiguration(onSuccess: (ConfigData) -> Unit, onFailure: () -> Unit) {
        logger.debug("request: ${getUrlCurrentEnvironment()}")
        AsyncTask.execute {
            retrieveJsonFromURL(
                onRequestSuccess = { json ->
                    val data = tryToConvertJsonStringToAdDataConfigModel(json)
                    data?.let {
                        // A null from the parser is sent to onFailure, so a reachable server with
                        // an unparseable body is handled the same way as a network error.
                        onSuccess(it)
                    } ?: onFailure()
                },
                onRequestError = {
                    onFailure()
                }
            )
        }
    }

    private fun retrieveJsonFromURL(onRequestSuccess: (String) -> Unit, onRequestError: () -> Unit) {
        val request = Request(HttpMethod.GET, getUrlCurrentEnvironment())
        val loader = UrlLoader(request)
        loader.hasDataEncrypted = true
        loader.execute { response ->
            if (response.httpStatus == 200) {
                response.body?.let {
                    logger.debug("[CONFIG] SmartAds remote configuration")
                    // The logged text is URL-decoded after replaceSinglePercent, but
                    // onRequestSuccess receives the raw body unchanged.
                    logger.verbose(URLDecoder.decode(it.replaceSinglePercent(), "UTF-8"))
                    // The null case is handled by the elvis branch below, so this check only
                    // catches a present but empty body; return@execute leaves the lambda so
                    // onRequestSuccess is skipped.
                    if (it.isNullOrEmpty()) {
                        logger.error("[CONFIG] The response body is null or empty")
                        onRequestError()
                        return@execute
                    }
                    onRequestSuccess(it)
                } ?: run {
                    logger.error("[CONFIG] The response body is null")
                    onRequestError()
                }
            } else {
                logger.error("[CONFIG] HTTP Response error status: ${response.httpStatus}")
                onRequestError()
            }
        }
    }

    /**
     * Returns null instead of throwing: JSONException and every other Exception are logged, so
     * callers only have to check for null.
     */
    internal fun tryToConvertJsonStringToAdDataConfigModel(jsonString: String): ConfigData? {
        try {
            return Gzon.fromJson<ConfigData>(jsonString, ConfigData::class.java)
        } catch (e: JSONException) {
            logger.error("[CONFIG] Error while trying to load remote configuration: ${e.message}")
            return null
        } catch (e: Exception) {
            e.printStackTrace()
            logger.error("[CONFIG] Unknown error while trying to load remote configuration: ${e.message}")
            return null
        }

    }
}
