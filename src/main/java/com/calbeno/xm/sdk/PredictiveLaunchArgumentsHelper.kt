/*
 * Handles the launch command that overwrites the SDK status, and passes every other command name
 * to the parent helper. For that command, the JSON value's "state" field is written to private
 * shared preferences. The full JSON is then passed to PredictiveProxy, and the tracking context
 * reloads its state so the new status takes effect at once.
 */
package com.calbeno.xm.sdk

import android.app.Application
import android.content.Context

import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.launchArguments.LaunchArgumentsHelper
import com.calbeno.xm.sdk.common.launchArguments.LaunchCommand
import com.calbeno.xm.sdk.internal.PredictiveProxy
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext

import org.json.JSONObject

/**
 * Helper class that can be used to execute Launch Arguments directly with the Predictive module.
 */
class PredictiveLaunchArgumentsHelper : LaunchArgumentsHelper() {
    private val logTag = "LAUNCH_ARGUMENTS"

    override fun execCommand(context: Context, name: String, value: String, application: Application): Boolean {
        Logging.log(Logging.LogLevel.DEBUG, logTag, "execCommand: name=$name, value=$value")

        when (name) {
            LaunchCommand.overwriteStatus -> {
                // An empty value skips the overwrite entirely and falls through to return false.
                if (value != "") {
                    Logging.internalLog(Logging.LogLevel.INFO, logTag, "Received status overwrite: $value")

                    // org.json throws JSONException here if the value is not a JSON object or
                    // lacks a "state" field, so nothing is persisted for malformed input.
                    val state = JSONObject(value).getString("state")

                    // Save status
                    val preferences = context.applicationContext.getSharedPreferences("com.calbeno.xm.tracker.testApp.prefs", Context.MODE_PRIVATE)
                    val editor = preferences.edit()
                    editor.putString("KEY_SDK_LAUNCH_STATE", state)
                    editor.apply()

                    // Save status
                    PredictiveProxy.overridePersistedState(application, value)

                    // Reload the state so it is used immediately
                    TrackingContext.getInstance()?.initializeState(context)
                }
            }
            else -> {
                return super.execCommand(context, name, value, application)
            }
        }

        return false
    }
}
