/*
 * Persists one story's StoryState as Gson JSON in the private "StoryState" shared preferences,
 * keyed by the story's hash, so each story has its own entry. load parses that entry, save
 * overwrites it and clear removes it. All three catch every exception, log it at error level and
 * carry on, so a failure shows only as a null load or a write that did not happen.
 */
package com.calbeno.xm.sdk.rulesEngine.storage

import android.content.Context
import com.google.gson.Gson
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.rulesEngine.state.StoryState
import com.calbeno.xm.sdk.rulesEngine.story.Story

internal class StoryStateStorage(private val story: Story, private val context: Context) {

    private val preferencesName = "StoryState"

    fun load(): StoryState? {
        try {
            val prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

            prefs?.let {

                val json = prefs.getString(story.getHash(), "")
                // A missing key returns the default passed above, which this check rejects just
                // like null, so load gives null.
                if (!json.isNullOrEmpty()) {
                    return Gson().fromJson(json, StoryState::class.java)
                }
            }

            return null

        } catch (exception: Exception) {
            Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, "Error loading story state", exception)
            return null
        }
    }

    fun save(state: StoryState?) {
        try {
            val prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

            // A null state becomes the JSON text null, which load later parses back to null.
            val json = Gson().toJson(state)

            val editor = prefs.edit()
            editor.putString(story.getHash(), json)
            // apply commits to memory at once and writes to disk in the background, so a following
            // load sees the new value.
            editor.apply()

        } catch (exception: Exception) {
            Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, "Error saving story state", exception)
        }
    }

    fun clear() {
        try {
            context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)?.apply {

                edit().apply {
                    remove(story.getHash())
                    apply()
                }
            }

        } catch (exception: Exception) {
            Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, "Error removing story state", exception)
        }
    }
}
