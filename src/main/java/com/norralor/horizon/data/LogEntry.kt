package com.norralor.horizon.data

import java.text.DateFormat
import java.util.Date

/** A single logged event. */
data class LogEntry(val id: String, val date: Long, val title: String, val context: String, val detail: String) {
    /** Date and time, title, context and detail as one text block. */
    val text: String
        get() {
            // Uses the device default locale: short date, medium time.
            val stamp = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(date))
            // A blank line separates the detail from the heading lines.
            return "$stamp\n$title\n$context\n\n$detail"
        }
}
