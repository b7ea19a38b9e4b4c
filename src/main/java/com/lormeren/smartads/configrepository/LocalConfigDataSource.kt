/*
 * Loads the ad configuration bundled in the app's raw resources, picking the tablet or phone file
 * by screen type. The file text is pretty-printed and URL-decoded only for verbose logging, then
 * parsed separately into ConfigData. Every exception is logged and turned into one onFailure call.
 */
package com.lormeren.smartads.configrepository

import android.content.Context
import com.lormeren.appengine.log.Logger
import com.lormeren.appengine.utils.FileManager
import com.lormeren.smartads.common.replaceSinglePercent
import com.lormeren.smartads.configrepository.jsonModel.ConfigData
import com.lormeren.smartads.helper.ScreenMetrics
import java.io.FileNotFoundException
import java.net.URLDecoder
import org.json.JSONException
import org.json.JSONObject

class LocalConfigDataSource(
    val context: Context
) : ConfigDataSource {
    private val logger = Logger.getLogger("SmartAds", this::class.java.simpleName)

    override fun loadConfiguration(onSuccess: (ConfigData) -> Unit, onFailure: () -> Unit) {
        try {
            val jsonString = getSmartAdsJsonStringFromRaw()

            // The percent-adjusted, indented copy is used only for the log; parsing below still
            // uses the unmodified jsonString.
            val jsonFormatted =
                JSONObject(jsonString.replaceSinglePercent()).toString(3)
            // URLDecoder.decode throws IllegalArgumentException on a malformed percent escape,
            // which lands in the generic catch and fails the load.
            val jsonToLog = URLDecoder.decode(jsonFormatted, "UTF-8")

            logger.verbose(jsonToLog)
            // onSuccess runs inside the try, so an exception thrown by the callback is also caught
            // and reported through onFailure.
            onSuccess.invoke(Gzon.fromJson(jsonString, ConfigData::class.java))
        } catch (exception: JSONException) {
            logger.error("[CONFIG] Error while trying to load local configuration: ${exception.message}")
            onFailure.invoke()
        } catch (exception: FileNotFoundException) {
            logger.error("[CONFIG] Error while trying to load local configuration: ${exception.message}")
            onFailure.invoke()
        } catch (exception: Exception) {
            logger.error("[CONFIG] Unknown error while trying to load local configuration: ${exception.message}")
            onFailure.invoke()
        }
    }

    @Throws(FileNotFoundException::class)
    private fun getSmartAdsJsonStringFromRaw(): String {
        val fileName: String = when {
            ScreenMetrics.isTablet(context) -> "smart_ads_tablet"
            else -> "smart_ads_phone"
        }
        logger.debug("[CONFIG] Loading local configuration from file '$fileName.json'")
        val rawResId = context.resources.getIdentifier(fileName, "raw",
            context.packageName)

        // getIdentifier returns 0 when no raw resource has that name.
        if (rawResId == 0)
            throw FileNotFoundException("Missing $fileName json file. (raw)")

        return FileManager.readRawTextFile(context, rawResId)
            ?: throw FileNotFoundException("Missing SmartAds json resource. (MUST be named smart_ads_phone and smart_ads_tablet")
    }
}
