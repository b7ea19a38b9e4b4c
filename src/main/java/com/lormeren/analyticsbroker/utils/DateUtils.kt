/*
 * Formats the current time as strings and compares two day-level date strings.
 */
package com.lormeren.analyticsbroker.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {
    private const val pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
    private const val patternDate = "yyyy-MM-dd"

    /**
     * Locale.US keeps the digits ASCII; the output includes milliseconds and the device's zone
     * offset.
     */
    fun registerTimeStamp(): String = SimpleDateFormat(pattern, Locale.US).format(Date())

    /**
     * True only when dateSave is a strictly later day than dateAction; equal days give false. Both
     * strings must match yyyy-MM-dd, or parse throws ParseException.
     */
    fun updateDateCount(dateAction: String, dateSave: String): Boolean {
        val sdf = SimpleDateFormat(patternDate, Locale.getDefault())

        val calendarAction = Calendar.getInstance()
        val calendarSave = Calendar.getInstance()

        val dateAction = sdf.parse(dateAction)
        val dateSave = sdf.parse(dateSave)

        calendarAction.time = dateAction
        calendarSave.time = dateSave

        return calendarSave.after(calendarAction)
    }

    fun dateNowAction(): String {
        val sdf = SimpleDateFormat(patternDate, Locale.getDefault())
        return sdf.format(Date())
    }


}
