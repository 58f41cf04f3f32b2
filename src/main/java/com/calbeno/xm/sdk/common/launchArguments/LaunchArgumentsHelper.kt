/*
 * Reads launch arguments from an Android Bundle and turns the recognised ones into SDK actions.
 * These actions choose the environment, log test messages, or start the SDK from configuration
 * JSON, from a file on external storage, or from a configurator site ID. parseLaunchArguments
 * filters keys by the command prefix, passes each string value to execCommand and reports whether
 * any command started the SDK. The overwrite-status command is left out of that pass and runs on
 * the main thread three seconds later, after the other commands have been applied.
 */
package com.calbeno.xm.sdk.common.launchArguments

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.calbeno.xm.sdk.Core
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.environment.Environment
import com.calbeno.xm.sdk.internal.CoreProxy
import java.io.File

open class LaunchArgumentsHelper {
    private val LogTag: String = "LAUNCH_ARGUMENTS"

    /**
     * A key qualifies when its first characters match the prefix exactly, case-sensitively, and it
     * is not the overwrite-status key, which is compared ignoring case.
     */
    private fun isValidLaunchArgument(key: String): Boolean {
        val overwriteStatusCmd = key.equals(LaunchCommand.overwriteStatus,true)
        val prefix = key.take(LaunchCommand.launchArgumentPrefix.length)
        val hasPrefix = prefix == LaunchCommand.launchArgumentPrefix

        return (hasPrefix && !overwriteStatusCmd)
    }

    /**
     * The match ignores case, so "QA" or "Production" are accepted; any other value is logged and
     * returns null, which leaves the environment unchanged.
     */
    private fun parseEnvironmentValue(envString: String): Environment.EnvTypes? {
        val env = envString.lowercase()
        return when(env) {
            "dev" -> Environment.EnvTypes.DEV
            "qa" -> Environment.EnvTypes.QA
            "staging" -> Environment.EnvTypes.STAGING
            "production" -> Environment.EnvTypes.PROD
            else -> {
                Logging.internalLog(Logging.LogLevel.ERROR, LogTag, "Received invalid environment option: $envString")
                null
            }
        }
    }

    /**
     * Returns true only when the command starts the SDK, from configuration JSON, a readable
     * configuration file or a valid configurator argument; the environment, test-message and URL
     * commands only log and return false.
     */
    open fun execCommand(context: Context, name: String, value: String, application: Application): Boolean {
        var result = false

        if (name == LaunchCommand.environment) {
            val env = this.parseEnvironmentValue(value)
            if (env != null) {
                Logging.internalLog(Logging.LogLevel.INFO, LogTag, "Received environment selection: $value")
                CoreProxy.setEnvironment(env)
            }
        }
        else if (name == LaunchCommand.testMessage) {
            Logging.internalLog(Logging.LogLevel.INFO, LogTag, "Received test message: $value")
        }
        else if (name == LaunchCommand.configJson) {
            Logging.internalLog(Logging.LogLevel.INFO, LogTag, "Received configuration JSON: $value")
            Core.startWithConfigurationJSON(context.applicationContext as Application, value)
            result = true
        }
        else if (name == LaunchCommand.configFile) {
            Logging.internalLog(Logging.LogLevel.INFO, LogTag, "Received configuration selection: $value")
            val json = this.readJsonFromFile(context, value)
            if(json != null) {
                Core.startWithConfigurationJSON(context.applicationContext as Application, json)
                result = true
            }
            else Logging.internalLog(Logging.LogLevel.ERROR, LogTag, "Selection is not a valid configuration file: $value")
        }
        else if (name == LaunchCommand.configUrl) {
            Logging.internalLog(Logging.LogLevel.INFO, LogTag, "Received configuration URL: $value")
        }
        else if (name == "EXP_config_UCM") {
            Logging.internalLog(Logging.LogLevel.INFO, LogTag, "Received configurator argument: $value")
            try {
                // Gson sets fields reflectively and does not enforce Kotlin nullability, so siteId
                // may still be null when the JSON lacks it, which is why it is checked below.
                val configuratorLaunchArguments = Gson().fromJson(value,ConfiguratorLaunchArguments::class.java)
                configuratorLaunchArguments.container?.let {
                    Core.setConfigurationContainer(it)
                }
                // The container is applied before this check, so it stays set even when a missing
                // siteId stops the start.
                if (configuratorLaunchArguments.siteId == null) {
                    throw IllegalArgumentException("SiteId is null, cannot start with configurator")
                }

                Core.startWithSiteKey(context.applicationContext as Application, configuratorLaunchArguments.siteId)
                result = true
            } catch (e: JsonSyntaxException) {
                Logging.internalLog(Logging.LogLevel.ERROR, LogTag, "Failed to parse configurator argument: $e")
            } catch (e: IllegalArgumentException) {
                Logging.internalLog(Logging.LogLevel.ERROR, LogTag, "Failed to parse configurator argument: $e")
            }
        }
        else Logging.internalLog(Logging.LogLevel.ERROR, LogTag, "Error: Unknown launch command: ${name}")

        return result
    }

    fun parseLaunchArguments(context: Context, bundle: Bundle?, application: Application): Boolean {
        var argumentsFound = 0
        var start = false

        if(bundle != null) {
            for (key in bundle.keySet()) {
                if (isValidLaunchArgument(key)) {
                    argumentsFound++

                    val value = bundle.get(key) ?: "NULL"
                    Logging.internalLog(Logging.LogLevel.INFO, LogTag, String.format("Launch argument [(%s) : (%s)]", key, value))

                    // make sure the value is a string, if not do nothing
                    val valueStr = bundle.getString(key)
                    Logging.internalLog(Logging.LogLevel.INFO, LogTag, "Value: $valueStr")

                    // Bundle.getString returns null for values that are not strings, so such
                    // arguments are logged and counted but never executed.
                    if (valueStr != null) {
                        val res = this.execCommand(context, key, valueStr, application)
                        // One successful start is enough, and later failed commands do not reset
                        // the flag.
                        if (!start && res) start = true
                    }
                }
            }
        }

        // apply the overwrite status, if one was passed, after a delay
   
        val handler = Handler(Looper.getMainLooper())

        // The callback is posted even when the bundle is null, and the key is looked up only when
        // the delay fires; its outcome is not part of the returned value.
        handler.postDelayed({
            if (bundle?.getString(LaunchCommand.overwriteStatus) != null) {
                execCommand(context, LaunchCommand.overwriteStatus, bundle?.getString(LaunchCommand.overwriteStatus)?:"", application)
            }
        }, 3000)
        
        Logging.internalLog(Logging.LogLevel.INFO, LogTag, "$argumentsFound launch argument(s) found")
        return start
    }

    fun readJsonFromFile(context: Context, path: String): String? {
        Logging.internalLog(Logging.LogLevel.INFO, LogTag, "Config file path: " + android.os.Environment.getExternalStorageDirectory().path + "/" + path)

        // The path is relative to the external storage root, so "config/app.json" resolves to the
        // root path followed by "/config/app.json". A missing file returns null.
        val file = File(android.os.Environment.getExternalStorageDirectory().path + "/" + path)

        var json: String? = null
        if (file.exists()) {
            // let's import some text
            json = file.readText()
        }

        return json
    }
}
