/*
 * Builds a survey management configuration from a story step and adds the story name and the
 * engine's transmitted properties to the survey parameters. The primary constructor sets
 * in-session notification. Each step constructor runs it first, then copies the step's URL,
 * presentation mode and other fields, and sets its own notification type and the SURVEY_MANAGEMENT
 * type. The contact invite mode kept from a contact invite step alone decides isEmailOnly.
 */
package com.calbeno.xm.sdk.rulesEngine.survey

import com.calbeno.xm.sdk.StoryEngine
import com.calbeno.xm.sdk.common.configuration.IConfiguration
import com.calbeno.xm.sdk.common.configuration.SurveyType
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.SendSurveyNotificationStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.ShowContactInviteStep
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.ShowSurveyStep
import com.calbeno.xm.sdk.surveymanagement.configuration.SMSurveyConfigurationInternal

internal class StorySurveyConfiguration(private val storyName: String?) : SMSurveyConfigurationInternal() {

    /**
     * This default runs before every step constructor, which then sets its own type.
     */
    init {
        notificationType = IConfiguration.NotificationType.IN_SESSION
    }

    private fun buildStoryParameters(): Map<String, String> {
        val params: MutableMap<String, String> = mutableMapOf()

        // With no story name the key is left out rather than sent empty.
        if (storyName != null) {
            params["fs_storyName"] = storyName
        }

        return params
    }

    fun getStoryName() = storyName

    /**
     * Overload to add story-related parameters
     */
    override fun getParameters(): Map<String, String> {
        // On duplicate keys the later map wins, so a base fs_storyName is replaced by this story's
        // name.
        return super.getParameters()
                .plus(StoryEngine.getTransmittedProperties())
                .plus(buildStoryParameters())
    }

    // For override from the contact invite step if applicable
    private var contactInviteMode: ShowContactInviteStep.ContactInviteMode? = null

    /**
     * Force email-only contact invite mode if configured
     */
    override fun isEmailOnly(): Boolean {
        // Stays null for the show survey and notification steps, so those give false.
        return contactInviteMode == ShowContactInviteStep.ContactInviteMode.EMAIL
    }


    /**
     * Constructor for "show contact invite" step
     */
    constructor(data: ShowContactInviteStep, storyName: String?) :
            this(storyName) {

        url = data.url
        groupId = data.groupId
        projectId = data.projectId
        campaignId = data.campaignId
        presentationMode = data.presentationMode

        // Replaces the in-session default from init.
        notificationType = IConfiguration.NotificationType.CONTACT
        setType(SurveyType.SURVEY_MANAGEMENT)


        // Override with values required for contact invite step
        contactInviteMode = data.mode


    }

    /**
     * Constructor for "show survey" step
     */
    constructor(data: ShowSurveyStep, storyName: String?) :
            this(storyName) {

        url = data.url
        presentationMode = data.presentationMode
        // When the step gives no delay, the inherited autoCloseDelay is kept.
        data.autoCloseDelay?.let {
            autoCloseDelay = it.toInt()
        }

        notificationType = IConfiguration.NotificationType.IN_SESSION
        setType(SurveyType.SURVEY_MANAGEMENT)
    }

    /**
     * Constructor for "send survey notification" step
     */
    constructor(data: SendSurveyNotificationStep, storyName: String?) :
            this(storyName) {

        url = data.url
        presentationMode = data.presentationMode
        data.autoCloseDelay?.let {
            autoCloseDelay = it.toInt()
        }

        // Only this constructor uses exit invite, while the show survey step keeps in-session.
        notificationType = IConfiguration.NotificationType.EXIT_INVITE
        setType(SurveyType.SURVEY_MANAGEMENT)

    }
}
