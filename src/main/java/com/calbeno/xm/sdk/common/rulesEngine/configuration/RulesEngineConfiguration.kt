/*
 * Gson model for rules-engine settings, defaulting to enabled with no stories; the companion check
 * only looks for a quoted "rulesEngine" token in the raw configuration JSON.
 */
package com.calbeno.xm.sdk.common.rulesEngine.configuration

import com.google.gson.annotations.SerializedName
import com.calbeno.xm.sdk.common.configuration.Configuration
import com.calbeno.xm.sdk.common.rulesEngine.model.story.StoryModel

internal class RulesEngineConfiguration {

    @SerializedName("enabled")
    var enabled: Boolean = true

    companion object {
        @JvmStatic
        fun isRulesEngine(configuration: Configuration?): Boolean {
            // A null configuration or null raw JSON gives false.
            return configuration?.rawJSON?.contains("\"rulesEngine\"") ?: false
        }
    }

    @SerializedName("stories")
    var stories: List<StoryModel> = ArrayList()
}
