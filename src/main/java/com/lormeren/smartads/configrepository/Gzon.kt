/*
 * Lenient Gson conversion. fromJson first round-trips the text through org.json JSONObject, so the
 * input must be a JSON object and malformed text throws JSONException.
 */
package com.lormeren.smartads.configrepository

import com.google.gson.GsonBuilder
import org.json.JSONObject

object Gzon {

    @Throws(Exception::class)
    fun <T> fromJson(json: String, classOfT: Class<T>): T {
        val gson = GsonBuilder().setLenient().create()
        return gson.fromJson<T>(
            JSONObject(json).toString(),
            classOfT
        )
    }

    @Throws(Exception::class)
    fun toJson(src: Any): String {
        return GsonBuilder()
            .setLenient()
            .create()
            .toJson(src)
    }
}
