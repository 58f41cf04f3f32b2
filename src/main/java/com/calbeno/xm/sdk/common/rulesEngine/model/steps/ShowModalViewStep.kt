/*
 * Defines a Gson-deserialized story step that shows a modal view built from optional text
 * overrides and an auto-close delay. The story context decides eligibility and performs the
 * showing, and run reports the context's result. Its fail behavior is ABORT_STORY.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.google.gson.annotations.SerializedName
import com.calbeno.xm.sdk.common.CoreContext
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext
import com.calbeno.xm.sdk.common.utils.valuesProvider.REModalViewValuesProvider
import com.calbeno.xm.sdk.common.utils.valuesProvider.ValuesProvider

class ShowModalViewStep : BaseStep()
{
    @SerializedName("title")
    var title: String? = null

    @SerializedName("body")
    var body: String? = null

    @SerializedName("buttonConfirmText")
    var buttonConfirmText: String? = null

    @SerializedName("taglineLeadingText")
    var taglineLeadingText: String? = null

    @SerializedName("autoCloseDelay")
    var autoCloseDelay: Int? = null

    init
    {
        stepName = "showModalView"
        failBehavior = FailBehavior.ABORT_STORY
    }

    /**
     * Builds a new provider on each call. Null text fields are passed through as null overrides,
     * while a null autoCloseDelay leaves the provider's autoCloseDelay as constructed.
     */
    fun getValuesProvider(): ValuesProvider
    {
        val valuesProvider = REModalViewValuesProvider(CoreContext.getInstance().application)
        valuesProvider.thankYouTextOverride = title
        valuesProvider.reachOutTextOverride = body
        valuesProvider.closeThisWindowTextOverride = buttonConfirmText
        valuesProvider.attributionTextOverride = taglineLeadingText
        autoCloseDelay?.let { valuesProvider.autoCloseDelay = it }

        return valuesProvider
    }

    override suspend fun run(story: StoryContext): Boolean
    {
        Logging.log(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, String.format("Step %s entered", stepName))

        // Only an eligible story shows the modal, and the step succeeds exactly when showModalView
        // returns true.
        if (story.isEligible())
        {
            return story.showModalView(this)
        }

        Logging.log(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, "Step $stepName failed, not eligible")
        return false
    }
}
