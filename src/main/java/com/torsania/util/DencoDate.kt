package com.torsania.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A point in time; [now] follows the server's clock once a server date has been seen.
 */
class DencoDate(val time: Long = System.currentTimeMillis()) : Comparable<DencoDate> {

    override fun compareTo(other: DencoDate): Int = time.compareTo(other.time)

    override fun equals(other: Any?): Boolean = other is DencoDate && other.time == time

    override fun hashCode(): Int = time.hashCode()

    /**
     * "yyyy-MM-dd HH:mm:ss" in the device's time zone, a form that [parse] reads back.
     */
    override fun toString(): String = format(FORMAT).format(Date(time))

    companion object {
        private const val FORMAT = "yyyy-MM-dd HH:mm:ss"
        private const val HTTP_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz"

        /** Server time minus device time, once known. */
        private var serverOffset: Long? = null

        private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US)

        /**
         * The server's current time, or null while no server date has been seen.
         */
        fun now(): DencoDate? = serverOffset?.let { DencoDate(System.currentTimeMillis() + it) }

        /**
         * Reads the form that toString gives, or an HTTP date such as a Date header; null if neither.
         */
        fun parse(text: String): DencoDate? {
            for (pattern in listOf(FORMAT, HTTP_FORMAT)) {
                try {
                    return DencoDate(format(pattern).parse(text)!!.time)
                } catch (e: ParseException) {
                }
            }
            return null
        }

        fun updateServerClock(serverClock: DencoDate) {
            serverOffset = serverClock.time - System.currentTimeMillis()
        }
    }
}
