/*
 * Times one load: the start time, then the end time and status of the first outcome reported.
 * Later outcomes are ignored.
 */
package com.lormeren.appengine.http

import java.util.Date

class LoadMetrics {

    private var loadStart: Long? = null
    private var loadEnd: Long? = null
    var status: LoadStatus? = null

    fun onLoadStarted() {
        loadStart = Date().time
    }

    fun onLoadSuccess() {
        if (status != null) return
        status = LoadStatus.SUCCESS
        loadEnd = Date().time
    }

    fun onLoadError(loadStatus: LoadStatus) {
        if (this.status != null) return
        this.status = loadStatus
        this.loadEnd = Date().time
    }

    val loadTimeInSec: Double get() {
        if (loadStart == null) return 0.0
        // While the load is still running, the current time is used. For example, a start at 1000
        // ms and an end at 3500 ms give 2.5.
        val end = loadEnd ?: Date().time

        return (end - loadStart!!).toDouble() / 1000
    }
}
