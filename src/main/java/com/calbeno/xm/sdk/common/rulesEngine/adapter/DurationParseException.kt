package com.calbeno.xm.sdk.common.rulesEngine.adapter

/**
 * Thrown by parseDuration when a string is not a single-unit duration such as "30m" or "7d".
 */
class DurationParseException(message: String) : Exception(message)
