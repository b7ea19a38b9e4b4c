package com.lormeren.appengine.plugins

import android.app.Activity
import com.lormeren.appengine.configuration.AppConfiguration
import com.lormeren.appengine.triggers.Trigger

/**
 * A plugin that Orchestrator sets up from the app configuration and runs on its triggers.
 */
interface IPlugin {
    val identifier: String
    val name: String
    val version: Version
    val buildNumber: String
    val initializationPriority: Int
    val isInitializedBeforeRemoteConfig: Boolean
    val defaultTriggers: ArrayList<Trigger>?

    fun setup(appConfiguration: AppConfiguration)

    fun act(trigger: Trigger, data: Map<String, @JvmSuppressWildcards Any>?): PluginExecutionResult

    fun applicationDidEnterBackground(activity: Activity)

    fun applicationDidBecomeActive(activity: Activity)
}
