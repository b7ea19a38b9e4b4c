/*
 * Returns an install id, reusing the value stored under "install_id" when it is present and not
 * empty. Otherwise it looks for an "advertisingId=" parameter in the package URL of the cached
 * privacy configuration and stores that. Failing that, it stores a random UUID. In both new cases,
 * the value returned is the one read back from storage after saving, not the local variable.
 */
package com.lormeren.appengine.installid

import com.lormeren.appengine.log.Logger
import com.lormeren.appengine.privacymanager.filemanager.PrivacyCacheManager
import com.lormeren.appengine.utils.SharedPreferenceHandler
import java.util.UUID

object ManagerInstallId {
    private val logger = Logger.getLogger("AppEngine", ManagerInstallId::class.java.simpleName)
    private var sharedPreferenceHandler: SharedPreferenceHandler? = SharedPreferenceHandler()

    fun getInstallId(): String? {
        val installId: String?
        val isCachedInstallIdFound = !sharedPreferenceHandler?.getStr("install_id").isNullOrEmpty()
        if (isCachedInstallIdFound) {
            logger.verbose("Cached Install ID found on sharedPreferences: ${sharedPreferenceHandler?.getStr("install_id")}")
            installId = sharedPreferenceHandler?.getStr("install_id")
        } else {
            if (PrivacyCacheManager.getConfiguration()?.packageConfig?.url != null) {
                var idForAdvertising = ""
                // The package URL query may carry the advertising id, which is then reused as install id
                PrivacyCacheManager.getConfiguration()?.packageConfig?.url?.split("?", "&")?.forEach {
                    // Example: "pkg?page=x&advertisingId=abc" splits into "pkg", "page=x" and
                    // "advertisingId=abc", and the last piece yields "abc". If several pieces
                    // match, the last one wins.
                    if (it.startsWith("advertisingId=")) {
                        idForAdvertising = it.replace("advertisingId=", "")
                        logger.verbose("Cached Install ID not found but AdvertisingId exists: $idForAdvertising")
                    }
                }
                // An empty parameter, as in "advertisingId=", falls through to a generated UUID.
                if (idForAdvertising.isNullOrEmpty()) {
                    installId = createInstallId()
                } else {
                    sharedPreferenceHandler?.saveStr("install_id", idForAdvertising)
                    installId = sharedPreferenceHandler?.getStr("install_id")
                }
            } else {
                installId = createInstallId()
            }
        }
        return installId
    }

    /**
     * The result is read back from the handler after saving, so it is null whenever the handler is
     * null.
     */
    private fun createInstallId(): String? {
        val udid = UUID.randomUUID().toString()
        sharedPreferenceHandler?.saveStr("install_id", udid)
        logger.verbose("Cached Install ID and AdvertisingId not found, generating new UDID: ${sharedPreferenceHandler?.getStr("install_id")}")
        return sharedPreferenceHandler?.getStr("install_id")
    }
}
