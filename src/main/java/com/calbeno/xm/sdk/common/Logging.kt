/*
 * Every path ends in alwaysLog, which writes one Log.println at the Android priority its LogLevel
 * carries.
 */
package com.calbeno.xm.sdk.common

import android.util.Log

/**
 * The SDK's log. log and devLog write only while the debug log is on (Core.setDebugLogEnabled);
 * alwaysLog and internalLog write whatever it is set to.
 */
object Logging {

    enum class LogLevel(val priority: Int) {
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR)
    }

    @JvmStatic
    var debugLogEnabled = false

    @JvmStatic
    @JvmOverloads
    fun log(logLevel: LogLevel, tag: String, message: String?, throwable: Throwable? = null) {
        if (debugLogEnabled) alwaysLog(logLevel, tag, message, throwable)
    }

    fun devLog(logLevel: LogLevel, tag: String, message: String?) {
        log(logLevel, tag, message)
    }

    fun internalLog(logLevel: LogLevel, tag: String, message: String?) {
        alwaysLog(logLevel, tag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun alwaysLog(logLevel: LogLevel, tag: String, message: String?, throwable: Throwable? = null) {
        // A null message with no throwable prints "null". With a throwable, the stack trace
        // follows the message on a new line.
        val text = if (throwable == null) message.toString() else message + "\n" + Log.getStackTraceString(throwable)
        Log.println(logLevel.priority, tag, text)
    }
}
