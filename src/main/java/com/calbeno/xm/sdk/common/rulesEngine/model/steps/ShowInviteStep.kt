package com.calbeno.xm.sdk.common.rulesEngine.model.steps

import com.google.gson.annotations.SerializedName
import com.calbeno.xm.sdk.common.CoreContext
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.rulesEngine.FailBehavior
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.EXPHashable
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.StoryContext
import com.calbeno.xm.sdk.common.utils.valuesProvider.REInviteValuesProvider
import com.calbeno.xm.sdk.common.utils.valuesProvider.ValuesProvider

/**
 * A parsed show invite step
 */
class ShowInviteStep : BaseStep(), EXPHashable
{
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

    init
    {
        stepName = "showInvite"
        failBehavior = FailBehavior.ABORT_STORY
    }

    // Each read builds a new provider. The body becomes the in-session invite text, the tagline
    // leading text the attribution text, and the tagline link the terms link text and URL.
    public val valuesProvider : ValuesProvider
        get()
        {
            val context = CoreContext.getInstance().application
            return REInviteValuesProvider(context).apply {
                inviteTitleOverride = title
                inSessionInviteTextOverride = body
                acceptButtonTextOverride = buttonConfirmText
                declineButtonTextOverride = buttonCancelText
                attributionTextOverride = taglineLeadingText
                termsLinkTextOverride = taglineLinkText
                termsUrlOverride = taglineLinkURL
            }
        }

    // Holds only stepName and failBehavior, so every ShowInviteStep with the same failBehavior
    // hashes the same, whatever its text.
    override fun hashValues(): ArrayList<String> {
        return arrayListOf(
            stepName,
            failBehavior.toString()
        )
    }

    override suspend fun run(context: StoryContext): Boolean
    {
        Logging.log(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, String.format("Step %s entered", stepName))

        if (!context.isEligible())
        {
            Logging.log(Logging.LogLevel.DEBUG, LogTags.RULES_ENGINE, "Step $stepName failed, not eligible")
            return false
        }

        // The invite is logged as shown before showInvite runs, so it is logged even when that
        // call returns false.
        context.logInviteShown(this)
        return context.showInvite(this)
    }
}
