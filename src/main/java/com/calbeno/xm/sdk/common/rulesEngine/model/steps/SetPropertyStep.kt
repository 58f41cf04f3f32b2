/*
 * A rules-engine step that writes one typed property into the story context. requiredValuesMissing
 * rejects the step when name is empty or value is null. run picks the boolean, int or string
 * setter from the PropertyValue subtype and passes along the multiple and transmit flags. It
 * returns true only for those three subtypes, and logs only when a value exists.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.google.gson.annotations.SerializedName
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.enums.PropertyValue

class SetPropertyStep : BaseStep()
{
    @SerializedName("multiple")
    var multiple = false

    @SerializedName("name")
    var name: String

    @SerializedName("transmit")
    var transmit = false

    @SerializedName("value")
    var value: PropertyValue? = null

    init
    {
        stepName = "setProperty"
        failBehavior = FailBehavior.ABORT_STORY
        // name starts as "", which requiredValuesMissing counts as missing, so a JSON step without
        // "name" is rejected.
        name = ""
    }

    override fun cancel() {
        // no-op
    }

    override fun requiredValuesMissing(): Boolean {
        // For example, name "" with an IntValue gives missing = true, as does name "score" with
        // value null.
        val missing = name.isEmpty() || value == null

        if (missing) {
            logWarningIfNull(name, "name")

            if (value == null) {
                Logging.log(Logging.LogLevel.ERROR, LogTags.RULES_ENGINE, "Required value 'value' is missing for SetPropertyStep")
            }
        }

        return missing
    }

    override suspend fun run(context: StoryContext): Boolean {
        // Copying the mutable field into a local lets the subtype checks smart-cast value.value.
        return when (val value = this.value) {
            is PropertyValue.BooleanValue -> {
                context.setBoolProperty(name, value.value, multiple, transmit)
                true
            }
            is PropertyValue.IntValue -> {
                context.setIntProperty(name, value.value, multiple, transmit)
                true
            }
            is PropertyValue.StringValue -> {
                context.setStringProperty(name, value.value, multiple, transmit)
                true
            }
            else -> false
        }.also {
            // Outside the when, value refers to the field again, so the debug line is skipped only
            // when no value was parsed.
            value?.let {
                Logging.log(
                    Logging.LogLevel.DEBUG,
                    LogTags.RULES_ENGINE,
                    "Step $stepName set property '$name' to '$value' with properties multiple=$multiple, transmit=$transmit"
                )
            }
        }
    }
}
