package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.google.gson.annotations.SerializedName
import com.calbeno.xm.sdk.common.CoreContext
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.EXPHashable
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext
import com.calbeno.xm.sdk.common.storyEngine.enums.PresentationModes
import com.calbeno.xm.sdk.common.utils.valuesProvider.REContactInviteValuesProvider
import com.calbeno.xm.sdk.common.utils.valuesProvider.ValuesProvider

/**
 * Parsed step that shows a contact invite. The url, groupId, projectId and campaignId fields must
 * be non-null for the step to count as complete.
 */
class ShowContactInviteStep : BaseStep(), EXPHashable
{
    @SerializedName("url")
    var url: String? = null

    /**
     * The identifier for a group of SDK surveys.
     */
    @SerializedName("groupId")
    var groupId: String? = null

    /**
     * The identifier for the SDK project being invited.
     */
    @SerializedName("projectId")
    var projectId: String? = null

    /**
     * The title that will be presented on the invite.
     */
    @SerializedName("title")
    var title: String? = null

    /**
     * The body text that will be presented on the invite.
     */
    @SerializedName("body")
    var body: String? = null

    /**
     * The identifier for a campaign of SDK surveys.
     */
    @SerializedName("campaignId")
    var campaignId: String? = null

    /**
     * The text that will be used on the cancel button.
     */
    @SerializedName("buttonCancelText")
    var buttonCancelText: String? = null

    /**
     * The text that will be used on the confirm button.
     */
    @SerializedName("buttonConfirmText")
    var buttonConfirmText: String? = null

    /**
     * The leading text in the tagline that will be presented on the invite.
     */
    @SerializedName("taglineLeadingText")
    var taglineLeadingText: String? = null

    /**
     * The text that will be used in the tagline link.
     */
    @SerializedName("taglineLinkText")
    var taglineLinkText: String? = null

    /**
     * The link that will be used in the tagline link.
     */
    @SerializedName("taglineLinkURL")
    var taglineLinkURL: String? = null

    /**
     * The name of the brand shown in the disclaimer.
     */
    @SerializedName("disclaimerBrandName")
    var disclaimerBrandName: String? = null

    /**
     * The client's privacy policy URL used in the disclaimer.
     */
    @SerializedName("disclaimerPrivacyPolicyURL")
    var disclaimerPrivacyPolicyURL: String? = null

    /**
     * The contact mode for this invite step.
     */
    @SerializedName("mode")
    var mode: ContactInviteMode? = null

    /**
     * The presentation mode for this step.
     */
    @SerializedName("presentationMode")
    var presentationMode: PresentationModes? = null

    init
    {
        stepName = "showContactInvite"
        failBehavior = FailBehavior.ABORT_STORY
    }

    // Each read builds a new provider. Only the text and link fields become overrides; url, the
    // ids, mode and presentationMode do not go into it.
    val valuesProvider : ValuesProvider
        get()
        {
            val context = CoreContext.getInstance().application
            return REContactInviteValuesProvider(context).apply {
                inviteTitleOverride = title
                inSessionInviteTextOverride = body
                acceptButtonTextOverride = buttonConfirmText
                declineButtonTextOverride = buttonCancelText
                attributionTextOverride = taglineLeadingText
                termsLinkTextOverride = taglineLinkText
                termsUrlOverride = taglineLinkURL
                brandNameOverride = disclaimerBrandName
                clientPrivacyPolicyUrlOverride = disclaimerPrivacyPolicyURL
            }
        }

    override fun cancel()
    {
        // no-op
    }

    // Only stepName, failBehavior, url and the three ids go into the hash, so steps differing only
    // in wording hash the same. A null id becomes "", so it cannot be told from an empty one.
    // Reordering this list changes every hash.
    override fun hashValues(): ArrayList<String> {
        return arrayListOf(
            stepName,
            failBehavior.toString(),
            url ?: "",
            groupId ?: "",
            campaignId ?: "",
            projectId ?: ""
        )
    }

    override fun requiredValuesMissing(): Boolean
    {
        // Only null counts as missing; empty strings pass.
        val missing = url == null || groupId == null || projectId == null || campaignId == null

        if (missing)
        {
            // Each null field gets its own warning, so one pass reports every missing field.
            logWarnings()
        }

        return missing
    }

    private fun logWarnings()
    {
        logWarningIfNull(url, "url")
        logWarningIfNull(groupId, "groupId")
        logWarningIfNull(projectId, "projectId")
        logWarningIfNull(campaignId, "campaignId")
    }

    override suspend fun run(context: StoryContext): Boolean
    {
        Logging.log(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, String.format("Step %s entered", stepName))

        if (!context.isEligible())
        {
            Logging.log(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, "Step $stepName failed, not eligible")
            return false
        }

        // The invite is logged as shown before showContactInvite runs, so it is logged even when
        // that call returns false.
        context.logInviteShown(this)
        return context.showContactInvite(this)
    }

    enum class ContactInviteMode
    {
        // Accepts the lowercase, uppercase and capitalized spellings; Gson reads any other casing
        // as null.
        @SerializedName(value = "default", alternate = ["DEFAULT", "Default"])
        DEFAULT,

        @SerializedName(value = "email", alternate = ["EMAIL", "Email"])
        EMAIL,
    }
}
