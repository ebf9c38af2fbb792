/*
 * Formats dates and times for display and file names, and tests instants against today, yesterday
 * and the current year in the system zone. The display methods turn a skeleton into a
 * locale-specific pattern with Android DateFormat and format the date with a new SimpleDateFormat
 * on each call.
 */
package com.zalvono.pssd.util

import android.content.Context
import android.text.format.DateFormat
import androidx.media3.common.util.Util
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.Year
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit

object DateUtil {

    /**
     * Uses UTC, so epoch second 0 gives 19700101_000000 whatever the device zone is.
     */
    fun getFileNameFormatString(timeSec: Long): String {
        return Instant.ofEpochSecond(timeSec)
            .atZone(ZoneOffset.ofHours(0)).toLocalDateTime()
            .format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
    }

    fun getDateTimeString(context: Context,
                          date: Date,
                          isJustTimeInOneDay: Boolean = false,
                          isJustDateOverOneDay: Boolean = false): String {
        val is24HourFormat = DateFormat.is24HourFormat(context)
        // True when the date lies less than 24 hours before now, not when it falls on the same
        // calendar day; a future date also counts.
        val isFileCreatedInOneDay = (System.currentTimeMillis() - date.time) < TimeUnit.DAYS.toMillis(1)

        // Example: with both flags set, a date from two hours ago yields only the time and one
        // from three days ago only the date; with neither flag set, date and time are both shown.
        return when {
            isJustTimeInOneDay && isFileCreatedInOneDay -> getTimeString(date, is24HourFormat)
            isJustDateOverOneDay && !isFileCreatedInOneDay -> getDateString(date)
            else -> getDateTimeString(date, is24HourFormat)
        }
    }

    private fun getDateTimeString(date: Date, is24HourFormat: Boolean): String {
        val pattern = if (is24HourFormat) {
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMddHHmmss")
        } else {
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "yyyyMMddhhmmss")
        }

        return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }

    private fun getTimeString(date: Date, is24HourFormat: Boolean): String {
        val pattern = if (is24HourFormat) {
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "HHmmss")
        } else {
            DateFormat.getBestDateTimePattern(Locale.getDefault(), "hhmmss")
        }

        return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }

    fun getTimeString(timeMs: Long): String {
        val formatBuilder = StringBuilder()
        val formatter = Formatter(formatBuilder, Locale.getDefault())
        return Util.getStringForTime(formatBuilder, formatter, timeMs)
    }

    private fun getDateString(date: Date): String {
        val skeleton = "yyyyMMdd"

        val pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton)
        return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }

    fun getDayDateTimeString(date: Date): String {
        return getDateString(date)
    }

    fun getDateString(epochSecond: Long, skeleton: String): String {
        // Converts seconds to the milliseconds that Date expects.
        val date = Date(epochSecond * 1000)
        return getDateString(date, skeleton)
    }

    private fun getDateString(date: Date, skeleton: String): String {
        val pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton)
        // Upper-cases the result, so month or weekday names from skeletons such as MMM come out in
        // capitals.
        return SimpleDateFormat(pattern, Locale.getDefault()).format(date).uppercase(Locale.getDefault())
    }

    fun isToday(instant: Instant): Boolean = isDaysAgo(instant, 0)

    fun isYesterday(instant: Instant): Boolean = isDaysAgo(instant, 1)

    /**
     * Compares calendar dates in the system zone, so days = 1 matches any time during yesterday,
     * local time.
     */
    private fun isDaysAgo(instant: Instant, days: Long): Boolean {
        val zonedDateTime = instant.atZone(ZoneId.systemDefault())
        val date = LocalDate.now().minusDays(days)
        return zonedDateTime.toLocalDate().isEqual(date)
    }

    fun isThisYear(instant: Instant): Boolean {
        val zonedDateTime = instant.atZone(ZoneId.systemDefault())
        return Year.from(zonedDateTime) == Year.now()
    }

}
