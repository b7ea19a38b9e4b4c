/*
 * Shared helpers for the ads code. They describe a NetworkAd and branch on whether its defined
 * network differs from its requested one. They also run code on Android's main looper, find a
 * ViewGroup by its resource-id name, post logged events, and make small string and number checks.
 */
package com.lormeren.smartads.common

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.lormeren.appengine.eventdispatcher.EventDispatcher
import com.lormeren.appengine.log.Logger
import com.lormeren.appengine.privacymanager.jsonmodel.Permission
import com.lormeren.smartads.log.SmartAdsLogger
import com.lormeren.smartads.networkAd.NetworkAd

internal fun NetworkAd.info(): String {
    // An ad counts as mediated when definedNetwork differs from requestedNetwork, and only then
    // are both networks and both tags listed.
    val mediationInfo = if (definedNetwork == requestedNetwork) {
        "[network = $definedNetwork] [tag = $definedTag]"
    } else {
        "[mediation = $definedNetwork] [mediated = $requestedNetwork] [mediationTag = $definedTag] [mediatedTag = $requestedTag]"
    }
    return "[level = $level] $mediationInfo"
}

/**
 * Calls block and returns its result only when the two networks match. Otherwise it returns null
 * without calling block.
 */
internal fun <R> NetworkAd.asNotMediated(block: (NetworkAd) -> R): R? {
    return if (definedNetwork != requestedNetwork) null else block(this)
}

/**
 * The mirror of asNotMediated: block runs only when definedNetwork and requestedNetwork differ.
 */
internal fun <R> NetworkAd.asMediated(block: (NetworkAd) -> R): R? {
    return if (definedNetwork == requestedNetwork) null else block(this)
}

/**
 * A null permission, like any value other than ON, means no consent.
 */
internal fun Permission?.consent(): Boolean {
    return this == Permission.ON
}

/**
 * block only runs when the receiver is null, so it always receives null.
 */
internal fun <T> T?.isNull(block: (T?) -> Unit) {
    if (this == null) block(this)
}

internal fun Any.runOnUIThread(code: () -> Unit) {
    // On the main thread, code runs at once and synchronously. From any other thread, it is queued
    // on the main looper and runs later.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        code()
    } else {
        Handler(Looper.getMainLooper()).post {
            code()
        }
    }
}

/**
 * Always posts to the main looper, even when called from the main thread.
 */
internal fun Any.runDelayed(code: () -> Unit, delayMillis: Long) {
    Handler(Looper.getMainLooper()).postDelayed({
        code()
    }, delayMillis)
}

@Throws(NoSuchFieldException::class)
internal fun Activity.findViewByName(name: String): ViewGroup {
    // An unknown name, or a view that is not a ViewGroup, ends in the NoSuchFieldException below.
    val view = this.findViewById<View>(resources.getIdentifier(name, "id", packageName))
    if (view != null) {
        val viewGroup = view as? ViewGroup
        if (viewGroup != null) {
            return viewGroup
        }
    }
    throw NoSuchFieldException("ViewGroup not found (missing ViewGroup with id: $name)")
}

internal fun Activity.hasViewWithName(name: String): Boolean {
    return try {
        findViewByName(name)
        true
    } catch (exception: NoSuchFieldException) {
        false
    }
}

internal fun Any.sendEvent(
    eventDispatcher: EventDispatcher,
    logger: SmartAdsLogger,
    eventType: String,
    eventMap: Map<String, Any?>
) {
    logger.debug("Sending event: $eventType, parameters: $eventMap")
    eventDispatcher.postEvent(eventType, this, eventMap)
}

internal fun Any.sendEvent(
    eventDispatcher: EventDispatcher,
    logger: Logger,
    eventType: String,
    eventMap: Map<String, Any?>
) {
    logger.debug("Sending event: $eventType, parameters: $eventMap")
    eventDispatcher.postEvent(eventType, this, eventMap)
}

/**
 * The literal text "null" also counts as empty here.
 */
fun String?.isNullOrEmpty() = this == null || this.isEmpty() || this == "null"

// Will ignore cases like "%20", "%25", etc.
fun String.replaceSinglePercent(): String {
    // A '%' is replaced unless the next character is in the bracket class and is followed by a
    // word character. For example, "50% off" becomes "50porcentagem off", while "%20" is kept.
    val regex = "(%)(?![(2),(3),(4),(5)]\\w)".toRegex()
    return this.replace(regex, "porcentagem")
}


fun Int.isNegative(): Boolean = this < 0
fun Long.isNegative(): Boolean = this < 0
fun Int.isPositive(): Boolean = this > 0
fun Long.isPositive(): Boolean = this > 0

fun Boolean.toInt() = if (this) 1 else 0
