package com.calbeno.xm.sdk.rulesEngine.story

import java.util.Date

/**
 * True once the current time reaches this date's time plus the delay in milliseconds.
 */
internal fun Date.hasElapsed(delay: Long) =
        Date().time >= time + delay

/**
 * Return the max delay allowed
 */
internal fun Long.Companion.getMaxDelay() = Long.MAX_VALUE / 100
