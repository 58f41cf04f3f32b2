/*
 * Persists a SamplingState as one JSON string in private shared preferences, read with load and
 * written with save. Both go through Gson, so the stored shape follows SamplingState's serialized
 * names. Both catch and log every exception instead of throwing.
 */
package com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.persistence

import android.content.Context

import com.google.gson.Gson
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.state.SamplingState

class UnifiedSamplingStore {
    companion object {
        const val stateKey = "com.calbeno.xm.sdk.common.unifiedSampling.STATE_KEY"
        const val prefsName = "UnifiedSamplingState"

        @JvmStatic
        fun load(context: Context): SamplingState {
            try {
                val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                if (prefs != null) {
                    val state = prefs.getString(stateKey, "")
                    if (state != "") {
                        // If the stored text is the JSON null, fromJson returns null and !!
                        // throws, which the catch below turns into a fresh state.
                        return Gson().fromJson(state, SamplingState::class.java)!!
                    }
                }
            } catch (ex: Exception) {
                Logging.alwaysLog(
                    Logging.LogLevel.ERROR,
                    LogTags.TRIGGER_CODE,
                    "Error loading Unified sampling state", ex
                )
            }
            // Reached when nothing is stored or anything fails, so callers always get a non-null
            // state, empty in those cases.
            return SamplingState()
        }

        @JvmStatic
        fun save(context: Context, state: SamplingState?) {
            try {
                val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                // A null state serializes to the text null, which a later load turns into an empty
                // state.
                val serializedState = Gson().toJson(state)

                prefs.edit().apply {
                    putString(stateKey, serializedState)
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so a load right after save sees the new value.
                    apply()
                }
            } catch (ex: Exception) {
                Logging.alwaysLog(
                    Logging.LogLevel.ERROR,
                    LogTags.TRIGGER_CODE,
                    "Error saving Unified sampling state",
                    ex
                )
            }
        }
    }
}
