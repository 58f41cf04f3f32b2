/*
 * A Gson-deserialized rules-engine step that asks the story context to send a survey notification.
 * run logs entry, then checks context.isEligible(); only an eligible context receives this step
 * through sendSurveyNotification. The valuesProvider getter builds a new
 * RELocalNotificationValuesProvider on every read and copies title, body, bigBody and surveyTitle
 * into its overrides.
 */
package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.google.gson.annotations.SerializedName
import com.calbeno.xm.sdk.common.CoreContext
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext
import com.calbeno.xm.sdk.common.storyEngine.enums.PresentationModes
import com.calbeno.xm.sdk.common.utils.valuesProvider.RELocalNotificationValuesProvider
import com.calbeno.xm.sdk.common.utils.valuesProvider.ValuesProvider

class SendSurveyNotificationStep : BaseStep() {

    @SerializedName("url")
    var url: String? = null

    @SerializedName("title")
    var title: String? = null

    @SerializedName("body")
    var body: String? = null

    @SerializedName("bigBody")
    var bigBody: String? = null

    @SerializedName("surveyTitle")
    var surveyTitle: String? = null

    @SerializedName("autoCloseDelay")
    var autoCloseDelay: Int? = null

    @SerializedName("presentationMode")
    var presentationMode: PresentationModes? = PresentationModes.FULLSCREEN

    init {
        stepName = "sendSurveyNotification"
        // Any failure of this step aborts the whole story rather than letting it continue.
        failBehavior = FailBehavior.ABORT_STORY
    }

    val valuesProvider: ValuesProvider
        get() {
            // Because the provider is rebuilt on every read, later edits to the text fields show
            // up in the next provider.
            return RELocalNotificationValuesProvider(CoreContext.getInstance().application).apply {
                localNotificationInviteTitleOverride = title
                localNotificationInviteTextOverride = body
                localNotificationInviteBigTextOverride = bigBody
                surveyNavigationBarTitleOverride = surveyTitle
            }
        }

    override suspend fun run(context: StoryContext): Boolean {
        Logging.log(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, String.format("Step %s entered", this.stepName))

        return if (context.isEligible()) {
            // The step reports true once the notification request is handed to the context; any
            // result of sendSurveyNotification is not inspected.
            context.sendSurveyNotification(this)
            true
        } else {
            Logging.log(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, "Step $stepName failed, not eligible")
            // Returning false lets the engine apply ABORT_STORY.
            false
        }
    }
}
