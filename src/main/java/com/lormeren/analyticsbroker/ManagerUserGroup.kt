/*
 * Gives the app a persistent random group number from 1 to 100. The number is generated on the
 * first request and stored in shared preferences, and every later call reads the stored value
 * back.
 */
package com.lormeren.analyticsbroker

import com.lormeren.analyticsbroker.utils.SharedPreferenceHandler
import com.lormeren.appengine.AppEngine
import com.lormeren.appengine.log.Logger

internal object ManagerUserGroup {
    private val logger = Logger.getLogger("analyticsbroker`", this::class.java.name)
    private var sharedPreferenceHandler: SharedPreferenceHandler = SharedPreferenceHandler.newInstance(AppEngine.instance().applicationContext)

    fun getUserGroup(): Int {
        // A stored value of 0 or less counts as absent, so a fresh number is drawn and saved.
        return if (sharedPreferenceHandler.getInt("user_group") > 0) {
            logger.verbose("Cached UserGroup  found on sharedPreferences: ${sharedPreferenceHandler.getInt("user_group")}")
            sharedPreferenceHandler.getInt("user_group")
        } else {
            // Shuffling 1..100 and taking the last element yields one uniformly random value in
            // that range.
            val userGroup = (1..100).shuffled().last()
            sharedPreferenceHandler.saveInt("user_group", userGroup)
            logger.verbose("Cached UserGroup  not found, generating Random interval 1 in 100: ${sharedPreferenceHandler.getInt("user_group")}")
            sharedPreferenceHandler.getInt("user_group")
        }
    }
}
