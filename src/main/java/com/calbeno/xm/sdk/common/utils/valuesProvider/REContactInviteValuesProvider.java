/*
 * Extends the invite provider with overrides for the contact-invite getters. Two new public fields
 * replace the brand name and the client privacy policy URL. The other getters reuse the inherited
 * invite fields, so a single accept, decline, invite-text or title override also changes the
 * matching contact texts. A null field falls through to the resource lookup in
 * DefaultValuesProvider.
 */
package com.calbeno.xm.sdk.common.utils.valuesProvider;

import android.app.Application;

public class REContactInviteValuesProvider extends REInviteValuesProvider
{
    /**
     * Any non-null value, including "", wins over the Misc_BrandName resource; setting the field
     * back to null restores the lookup.
     */
    public String brandNameOverride = null;
    public String clientPrivacyPolicyUrlOverride = null;

    public REContactInviteValuesProvider(Application application)
    {
        super(application);
    }

    @Override
    public String getBrandName() {
        if (this.brandNameOverride != null) {
            return this.brandNameOverride;
        } else {
            return super.getBrandName();
        }
    }

    @Override
    public String getClientPrivacyPolicyURL() {
        if (this.clientPrivacyPolicyUrlOverride != null) {
            return this.clientPrivacyPolicyUrlOverride;
        } else {
            return super.getClientPrivacyPolicyURL();
        }
    }

    /**
     * Shares acceptButtonTextOverride with getAcceptButtonText and getContactSubmitText, so
     * setting it once changes all three getters.
     */
    @Override
    public String getContactSubmitEmail() {
        if (this.acceptButtonTextOverride != null) {
            return this.acceptButtonTextOverride;
        } else {
            return super.getContactSubmitEmail();
        }
    }

    @Override
    public String getContactSubmitText() {
        if (this.acceptButtonTextOverride != null) {
            return this.acceptButtonTextOverride;
        } else {
            return super.getContactSubmitText();
        }
    }

    @Override
    public String getContactCancelEmail() {
        // declineButtonTextOverride likewise covers getDeclineButtonText, getContactCancelEmail
        // and getContactCancelText.
        if (this.declineButtonTextOverride != null) {
            return this.declineButtonTextOverride;
        } else {
            return super.getContactCancelEmail();
        }
    }

    @Override
    public String getContactCancelText() {
        if (this.declineButtonTextOverride != null) {
            return this.declineButtonTextOverride;
        } else {
            return super.getContactCancelText();
        }
    }

    @Override
    public String getContactInviteText()
    {
        // Both contact invite bodies reuse inSessionInviteTextOverride, so an override set for the
        // in-session invite text also replaces these.
        if (this.inSessionInviteTextOverride != null) {
            return this.inSessionInviteTextOverride;
        } else {
            return super.getContactInviteText();
        }
    }

    @Override
    public String getContactEmailOnlyInviteText()
    {
        if (this.inSessionInviteTextOverride != null) {
            return this.inSessionInviteTextOverride;
        } else {
            return super.getContactEmailOnlyInviteText();
        }
    }

    @Override
    public String getContactInviteTitle()
    {
        // Reuses inviteTitleOverride, so while it is set the contact title and getInviteTitle
        // return the same text.
        if (this.inviteTitleOverride != null) {
            return this.inviteTitleOverride;
        } else {
            return super.getContactInviteTitle();
        }
    }

}
