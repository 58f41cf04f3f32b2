/*
 * Wraps parseDuration so that callers get -1 instead of an exception, and logs the failure only at
 * debug level.
 */
package com.calbeno.xm.sdk.common.rulesEngine.utils

import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.adapter.DurationParseException
import com.calbeno.xm.sdk.common.rulesEngine.adapter.parseDuration

/**
 * Turns a step's timeframe, such as "30d", into milliseconds.
 */
object TimeframeParser {

    /**
     * @return the timeframe in milliseconds, or -1 when it cannot be parsed
     */
    fun parse(timeframe: String): Long {
        return try {
            timeframe.parseDuration()
        } catch (e: DurationParseException) {
            Logging.log(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, "Could not parse timeframe '$timeframe': ${e.message}")
            -1L
        }
    }

    /**
     * Returns the same result as parse under another name.
     */
    fun parseToMillis(timeframe: String): Long = parse(timeframe)
}
