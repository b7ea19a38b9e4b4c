/*
 * Runs a UrlLoader request and turns its response into either an object of the requested class,
 * deserialized by Gson, or a LoadError. execute marks the start time in metrics. The UrlLoader
 * callback then parses a status-200 response with a non-empty body and maps every other case to a
 * LoadStatus. Each path records its outcome in metrics before it calls a callback.
 */
package com.lormeren.appengine.http

import com.google.gson.Gson

class TrackedUrlLoader(request: Request?, timeoutInSec: Int?) {

    private var urlLoader: UrlLoader? = UrlLoader(request, timeoutInSec)
    var metrics = LoadMetrics()

    fun <T> execute(classOfT: Class<T>, onSuccess: (T) -> Unit, onFailure: (LoadError) -> Unit) {
        metrics.onLoadStarted()
        urlLoader!!.execute {
            // Only 200 counts as success; any other status goes to the error branches.
            if (it.httpStatus == 200) {
                val json = it.body
                if (json == null) {
                    val error = LoadError(LoadStatus.NULL_RESPONSE_BODY_ERROR)
                    metrics.onLoadError(error.status)
                    onFailure(error)
                    return@execute
                } else if (json.isEmpty()) {
                    val error = LoadError(LoadStatus.EMPTY_RESPONSE_BODY_ERROR)
                    metrics.onLoadError(error.status)
                    onFailure(error)
                    return@execute
                }

                // An exception thrown by onSuccess itself is also caught here and reported as
                // DESERIALIZING_ERROR. metrics still keeps SUCCESS, because its first status wins.
                try {
                    val result = Gson().fromJson(json, classOfT)
                    metrics.onLoadSuccess()
                    onSuccess(result)
                } catch (e: Exception) {
                    val error = LoadError(LoadStatus.DESERIALIZING_ERROR)
                    metrics.onLoadError(error.status)
                    onFailure(error)
                }
            } else if (it.error != null) {
                val error = toLoadError(it.error!!)
                metrics.onLoadError(error.status)
                onFailure(error)
            } else {
                // With neither status 200 nor an error, the result is a generic error with an
                // empty message.
                val error = toLoadError(Response.ResponseError(Response.ResponseErrorStatus.GENERIC_ERROR, ""))
                metrics.onLoadError(error.status)
                onFailure(error)
            }
        }
    }

    /**
     * A null status gives ERROR with no message; TIMEOUT and GENERIC_ERROR keep the response
     * message.
     */
    private fun toLoadError(responseError: Response.ResponseError) =
        when (responseError.status) {
            null -> LoadError(LoadStatus.ERROR)
            Response.ResponseErrorStatus.TIMEOUT -> LoadError(LoadStatus.TIMEOUT, responseError.msg)
            Response.ResponseErrorStatus.GENERIC_ERROR -> LoadError(LoadStatus.ERROR, responseError.msg)
        }

    class LoadError(val status: LoadStatus, val msg: String? = null)
}
