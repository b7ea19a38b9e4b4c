/*
 * Splits a query string into an insertion-ordered map of decoded keys and values.
 */
package com.lormeren.smartads.helper

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

object URLHelper {

    /**
     * "a=1&b=x%20y" gives {a=1, b=x y}; a token without '=' maps to "".
     */
    @JvmStatic
    @Throws(UnsupportedEncodingException::class)
    fun decodeQueryString(query: String): Map<String, String> {
        val values = LinkedHashMap<String, String>()
        for (pair in query.split("&")) {
            // Skips the empty tokens left by "&&" or a trailing "&".
            if (pair.isEmpty()) continue
            val separator = pair.indexOf('=')
            // Only the first '=' splits, so "a=b=c" gives key "a" with value "b=c".
            val key = if (separator < 0) pair else pair.substring(0, separator)
            val value = if (separator < 0) "" else pair.substring(separator + 1)
            // A repeated key keeps its first position but takes the last value.
            values[URLDecoder.decode(key, "UTF-8")] = URLDecoder.decode(value, "UTF-8")
        }
        return values
    }
}
