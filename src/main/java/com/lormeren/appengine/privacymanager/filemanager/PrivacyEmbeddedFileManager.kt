/*
 * Loads the bundled privacy configuration, trying raw resources first and then assets, and parses
 * it with Gson. A parse failure and a missing file are both logged and return null.
 */
package com.lormeren.appengine.privacymanager.filemanager

import com.lormeren.appengine.log.Logger
import com.lormeren.appengine.privacymanager.jsonmodel.RegulationConfiguration
import com.lormeren.appengine.utils.FileManager
import com.google.gson.Gson

object PrivacyEmbeddedFileManager {

    private const val PRIVACY_CONFIGURATION_FILENAME = "privacy_center_configuration.json"

    private val logger = Logger.getLogger(
        "AppEngine", PrivacyEmbeddedFileManager::class.java.simpleName)

    fun getPrivacyConfigurationFile(): RegulationConfiguration? {
        // Raw resource names carry no extension, so the first lookup uses the stripped name while
        // the assets fallback uses the full name.
        var configurationRawFile = FileManager.readFileFromRawResources(
            FileManager.getFilenameWithoutExtension(PRIVACY_CONFIGURATION_FILENAME))

        if (configurationRawFile == null) {
            configurationRawFile = FileManager.readFileFromAssets(PRIVACY_CONFIGURATION_FILENAME)
        }

        configurationRawFile?.let {
            return try {
                Gson().fromJson<RegulationConfiguration>(it, RegulationConfiguration::class.java)
            } catch (ex: Exception) {
                logger.error(ex, "Error parsing environment file - %s", ex.message)
                null
            }
        }

        logger.error("Privacy Configuration file not found!")
        return null
    }
}
