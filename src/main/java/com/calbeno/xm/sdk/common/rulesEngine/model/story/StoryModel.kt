/*
 * Reads one story from JSON through its own deserializer, which Gson uses wherever a StoryModel is
 * deserialized. The deserializer fills the simple fields by hand and turns repeatAfter from text
 * into milliseconds through parseDuration. It builds each step by looking up its type in
 * STEP_CLASSES and handing the object back to Gson's context for that class. An unknown step type
 * disables the story, while a bad duration only leaves repeatAfter null.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.story

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.adapter.DurationParseException
import com.calbeno.xm.sdk.common.rulesEngine.adapter.parseDuration
import com.calbeno.xm.sdk.common.rulesEngine.constants.RulesEngineConstants
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.BaseStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.CheckDaysElapsedStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.CheckInviteShownStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.CheckLaunchCountStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.CheckPageViewsStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.CheckPropertyStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.CheckSignificantEventStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.PlatformStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.SamplingRateStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.SendSurveyNotificationStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.SetPropertyStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.ShowContactInviteStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.ShowInviteStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.ShowModalViewStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.ShowSurveyStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.SkippedStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.SurveyShownStep
import java.lang.reflect.Type

/**
 * One story of the rulesEngine configuration: its steps run in order, and repeatAfter (a duration
 * such as "30d" in JSON, milliseconds here) lets a finished story start over.
 *
 * Each step is an object whose "type" names its step class (the names in RulesEngineConstants);
 * a step whose "status" is "skipped" becomes a SkippedStep.
 */
@JsonAdapter(StoryModel.Deserializer::class)
internal class StoryModel {

    /**
     * Used in this file's log messages; stays null when the key is missing or JSON null.
     */
    var name: String? = null

    /**
     * Defaults to true when the key is missing or null; the deserializer also sets it to false
     * when a step cannot be built.
     */
    var enabled: Boolean = true

    /**
     * Autorun stories run on every pass of the rules engine; the others only through runStory.
     */
    var autorun: Boolean = true

    /**
     * Null when the key is missing, JSON null or not parseable.
     */
    var repeatAfter: Long? = null

    /**
     * Holds the buildable steps in JSON order. A step that could not be built is left out, not
     * kept as a gap, so in a disabled story the positions shift.
     */
    var steps: List<BaseStep> = emptyList()

    class Deserializer : JsonDeserializer<StoryModel> {

        // Defaults come from the StoryModel constructor, so a key that is missing or JSON null
        // keeps its default.
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): StoryModel {
            val jsonObject = json.asJsonObject
            val model = StoryModel()
            model.name = jsonObject.stringOrNull("name")
            // Gson's asBoolean also converts a string: "true" in any case gives true, and any
            // other string, such as "yes", gives false.
            jsonObject.get("enabled")?.takeUnless { it.isJsonNull }?.let { model.enabled = it.asBoolean }
            jsonObject.get("autorun")?.takeUnless { it.isJsonNull }?.let { model.autorun = it.asBoolean }
            // Runs after name is set, so the warning in parseRepeatAfter can name the story.
            model.repeatAfter = jsonObject.stringOrNull("repeatAfter")?.let { parseRepeatAfter(model, it) }

            val steps = ArrayList<BaseStep>()
            // A missing steps key skips the loop and leaves an empty list.
            jsonObject.getAsJsonArray("steps")?.forEach { element ->
                val step = parseStep(element.asJsonObject, context)
                if (step == null) {
                    // A story with a step it cannot run must not run at all.
                    Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.RULES_ENGINE,
                        "Unknown step type '${element.asJsonObject.stringOrNull(TYPE_KEY)}' in story ${model.name}. Story is disabled.")
                    // Later steps are still parsed, so every unknown type in the story gets its
                    // own log line.
                    model.enabled = false
                } else {
                    steps.add(step)
                }
            }
            // Assigned once after the loop, from a list that only this model holds.
            model.steps = steps
            return model
        }

        private fun parseStep(jsonObject: JsonObject, context: JsonDeserializationContext): BaseStep? {
            // The skipped status is checked before the type, so a skipped step with an unknown or
            // missing type still parses and does not disable the story.
            if (jsonObject.stringOrNull(STATUS_KEY) == RulesEngineConstants.STATUS_SKIPPED) {
                return SkippedStep()
            }
            // A missing type gives a null key, which the map never holds, so it returns null just
            // as an unknown type does.
            val stepClass = STEP_CLASSES[jsonObject.stringOrNull(TYPE_KEY)] ?: return null
            // Going through context lets Gson apply its own rules and adapters for the step class.
            return context.deserialize(jsonObject, stepClass)
        }

        private fun parseRepeatAfter(model: StoryModel, value: String): Long? {
            // Only DurationParseException is caught; any other exception from parseDuration passes
            // up to the caller.
            return try {
                value.parseDuration()
            } catch (e: DurationParseException) {
                Logging.alwaysLog(Logging.LogLevel.WARN, LogTags.RULES_ENGINE,
                    "Story ${model.name}: could not parse repeatAfter '$value'. The story will not repeat.")
                null
            }
        }

        // A missing key and JSON null both give null; a number comes back as its text, so 5 gives
        // "5".
        private fun JsonObject.stringOrNull(key: String): String? =
            get(key)?.takeUnless { it.isJsonNull }?.asString
    }

    private companion object {
        const val TYPE_KEY = "type"
        const val STATUS_KEY = "status"

        /**
         * Maps each step's type string to its class. A type not listed here counts as unknown and
         * disables its story, so a new step class needs an entry here.
         */
        val STEP_CLASSES: Map<String, Class<out BaseStep>> = mapOf(
            RulesEngineConstants.STEP_CHECK_DAYS_ELAPSED to CheckDaysElapsedStep::class.java,
            RulesEngineConstants.STEP_CHECK_LAUNCH_COUNT to CheckLaunchCountStep::class.java,
            RulesEngineConstants.STEP_CHECK_PAGE_VIEWS to CheckPageViewsStep::class.java,
            RulesEngineConstants.STEP_CHECK_SIGNIFICANT_EVENT to CheckSignificantEventStep::class.java,
            RulesEngineConstants.PLATFORM_KEY to PlatformStep::class.java,
            RulesEngineConstants.SAMPLING_RATE_KEY to SamplingRateStep::class.java,
            RulesEngineConstants.STEP_CHECK_INVITE_SHOWN to CheckInviteShownStep::class.java,
            RulesEngineConstants.STEP_SURVEY_SHOWN to SurveyShownStep::class.java,
            RulesEngineConstants.ACTION_SHOW_INVITE to ShowInviteStep::class.java,
            RulesEngineConstants.ACTION_SHOW_CONTACT_INVITE to ShowContactInviteStep::class.java,
            RulesEngineConstants.ACTION_SHOW_SURVEY to ShowSurveyStep::class.java,
            RulesEngineConstants.ACTION_SHOW_MODAL_VIEW to ShowModalViewStep::class.java,
            RulesEngineConstants.ACTION_SEND_SURVEY_NOTIFICATION to SendSurveyNotificationStep::class.java,
            RulesEngineConstants.ACTION_SET_PROPERTY to SetPropertyStep::class.java,
            RulesEngineConstants.ACTION_CHECK_PROPERTY to CheckPropertyStep::class.java
        )
    }
}
