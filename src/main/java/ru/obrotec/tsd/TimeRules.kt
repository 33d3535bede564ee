/*
 * Formats an instant as an ISO-8601 string, cut to millisecond precision.
 */
package ru.obrotec.tsd

import java.time.Instant
import java.time.temporal.ChronoUnit

object TimeRules {
    fun timestamp(instant: Instant): String =
        instant.truncatedTo(ChronoUnit.MILLIS).toString()
}
