/*
 * Lists the supported analytics trackers, each with a display name.
 */
package com.lormeren.analyticsbroker

enum class TrackerId(val privacyName: String) {

    ADJUST("Adjust"),
    FIREBASE("Firebase")

}
