/*
 * Defines a Gson-deserialized story step that shows a survey when the story context reports
 * eligibility. It carries a title, URL, auto-close delay and presentation mode, and its fail
 * behavior is ABORT_STORY.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.google.gson.annotations.SerializedName
import com.calbeno.xm.sdk.common.CoreContext
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext
import com.calbeno.xm.sdk.common.storyEngine.enums.PresentationModes
import com.calbeno.xm.sdk.common.utils.valuesProvider.RESurveyValuesProvider
import com.calbeno.xm.sdk.common.utils.valuesProvider.ValuesProvider

class ShowSurveyStep : BaseStep()
{
    @SerializedName("title")
    var title: String? = null

    @SerializedName("url")
    var url: String? = null

    @SerializedName("autoCloseDelay")
    var autoCloseDelay: Int? = null

    @SerializedName("presentationMode")
    var presentationMode: PresentationModes? = null

    init
    {
        stepName = "showSurvey"
        failBehavior = FailBehavior.ABORT_STORY
    }

    /**
     * Only title is copied into the provider; url, autoCloseDelay and presentationMode are not
     * applied here.
     */
    fun getValuesProvider(): ValuesProvider
    {
        val valuesProvider = RESurveyValuesProvider(CoreContext.getInstance().application)
        valuesProvider.surveyNavigationBarTitleOverride = title
        return valuesProvider
    }

    override suspend fun run(story: StoryContext): Boolean
    {
        Logging.log(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, String.format("Step %s entered", stepName))

        if (story.isEligible())
        {
            // Unlike the modal step, the result of showSurvey is ignored, so an eligible story
            // always makes this step succeed.
            story.showSurvey(this)
            return true
        }

        Logging.log(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, "Step $stepName failed, not eligible")
        return false
    }

}
