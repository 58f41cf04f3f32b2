/*
 * Turns a string of digits plus one unit letter into milliseconds via TimeUnit, throwing
 * DurationParseException on any mismatch.
 */
package com.calbeno.xm.sdk.common.rulesEngine.adapter

import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

// Converts a single-unit duration such as "30m" or "7d" into milliseconds.
@Throws(DurationParseException::class)
internal fun String.parseDuration(): Long {
    val units = mapOf("d" to "days", "h" to "hours", "m" to "minutes", "s" to "seconds")
    // Both anchors force the whole string to be one number and one unit, so "1h30m" and "30ms"
    // both fail to match.
    val pattern = Pattern.compile("(^\\d+)([dhms]$)")
    val m = pattern.matcher(this)
    if (!m.find()) {
        throw DurationParseException("Failed to get Duration from string")
    }
    // A digit run too long for a Long gives null here and is rejected rather than wrapped.
    val value = m.group(1)?.toLongOrNull() ?: throw DurationParseException("Failed to get Duration from string")
    // For example "7d" gives 7 days, 604800000 ms; TimeUnit.convert saturates at Long.MAX_VALUE
    // instead of overflowing.
    return when (units[m.group(2)]) {
        "days" -> TimeUnit.MILLISECONDS.convert(value, TimeUnit.DAYS)
        "hours" -> TimeUnit.MILLISECONDS.convert(value, TimeUnit.HOURS)
        "minutes" -> TimeUnit.MILLISECONDS.convert(value, TimeUnit.MINUTES)
        "seconds" -> TimeUnit.MILLISECONDS.convert(value, TimeUnit.SECONDS)
        else -> throw DurationParseException("Failed to get Duration from string")
    }
}
