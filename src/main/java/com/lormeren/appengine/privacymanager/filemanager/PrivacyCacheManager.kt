/*
 * Persists three privacy records as JSON files through FileManager: the regulation configuration,
 * the saved consent and a pending consent. Each save serializes with a new Gson instance and
 * overwrites its fixed file name. Each get checks that the file exists, then reads and
 * deserializes the same name. A missing file or any read or parse exception yields null, so
 * callers cannot tell an absent cache from a corrupt one. Only the pending file has a delete here.
 */
package com.lormeren.appengine.privacymanager.filemanager

import com.lormeren.appengine.log.Logger
import com.lormeren.appengine.privacymanager.jsonmodel.CompleteUserConsent
import com.lormeren.appengine.privacymanager.jsonmodel.RegulationConfiguration
import com.lormeren.appengine.privacymanager.jsonmodel.UserConsent
import com.lormeren.appengine.utils.FileManager
import com.google.gson.Gson

object PrivacyCacheManager {

    /**
     * Same name as the bundled file read by PrivacyEmbeddedFileManager, but here it goes through
     * FileManager's stored-file methods rather than raw resources or assets.
     */
    private const val PRIVACY_REGULATION_CONFIGURATION_FILENAME = "privacy_center_configuration.json"
    private const val PRIVACY_REGULATION_CONSENT_FILENAME = "privacy_center_consent.json"
    private const val PRIVACY_REGULATION_CONSENT_PENDING_FILENAME = "privacy_center_consent_pending.json"

    private val logger = Logger.getLogger(
            "AppEngine [PRIVACY]", PrivacyCacheManager::class.java.simpleName)

    fun saveConfiguration(configuration: RegulationConfiguration) {
        val json = Gson().toJson(configuration)
        FileManager.saveJsonFile(PRIVACY_REGULATION_CONFIGURATION_FILENAME, "", json, false)
    }

    fun getConfiguration(): RegulationConfiguration? {
        // Checking existence first lets a never-saved configuration return null without logging an
        // error.
        if (!FileManager.fileExists(PRIVACY_REGULATION_CONFIGURATION_FILENAME, "", false)) {
            return null
        }

        return try {
            val fileContent = FileManager.readFile(PRIVACY_REGULATION_CONFIGURATION_FILENAME, "", false)
            // Gson returns null for empty content, so an empty file also comes back as null.
            Gson().fromJson(String(fileContent), RegulationConfiguration::class.java)
        } catch (ex: Exception) {
            logger.error("Error deserializing cached privacy regulation configuration")
            null
        }
    }

    fun saveConsent(consent: UserConsent) {
        val json = Gson().toJson(consent)
        FileManager.saveJsonFile(PRIVACY_REGULATION_CONSENT_FILENAME, "", json, false)
    }

    fun getConsent(): UserConsent? {
        if (!FileManager.fileExists(PRIVACY_REGULATION_CONSENT_FILENAME, "", false)) {
            return null
        }

        return try {
            val fileContent = FileManager.readFile(PRIVACY_REGULATION_CONSENT_FILENAME, "", false)
            Gson().fromJson(String(fileContent), UserConsent::class.java)
        } catch (ex: Exception) {
            logger.error("Error deserializing cached consent")
            null
        }
    }

    fun savePendingConsent(consent: CompleteUserConsent) {
        val json = Gson().toJson(consent)
        FileManager.saveJsonFile(PRIVACY_REGULATION_CONSENT_PENDING_FILENAME, "", json, false)
    }

    fun getPendingConsent(): CompleteUserConsent? {
        if (!FileManager.fileExists(PRIVACY_REGULATION_CONSENT_PENDING_FILENAME, "", false)) {
            return null
        }

        return try {
            val fileContent = FileManager.readFile(PRIVACY_REGULATION_CONSENT_PENDING_FILENAME, "", false)
            Gson().fromJson(String(fileContent), CompleteUserConsent::class.java)
        } catch (ex: Exception) {
            logger.error("Error deserializing pending consent")
            null
        }
    }

    /**
     * After a pending consent is saved, deleting it here is what makes getPendingConsent return
     * null again, unless reading or parsing fails.
     */
    fun clearPendingConsent() {
        FileManager.deleteFile(PRIVACY_REGULATION_CONSENT_PENDING_FILENAME, "", false)
    }
}
