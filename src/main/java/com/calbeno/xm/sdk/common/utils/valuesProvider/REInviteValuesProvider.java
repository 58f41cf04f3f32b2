/*
 * Layers seven public, settable overrides over the resource-backed invite strings. Each overridden
 * getter returns its field when that is non-null and otherwise defers to DefaultValuesProvider's
 * lookup, so clearing a field back to null restores the resource text. The fields are plain public
 * members with no validation, and REContactInviteValuesProvider reads several of them for its
 * contact getters.
 */
package com.calbeno.xm.sdk.common.utils.valuesProvider;

import android.app.Application;

public class REInviteValuesProvider extends DefaultValuesProvider
{
    /**
     * Null by default, meaning use the resource; an empty string is non-null and so replaces the
     * resource with empty text.
     */
    public String inviteTitleOverride = null;
    public String inSessionInviteTextOverride = null;
    /**
     * Also read by the contact subclass for both of its submit getters, and the decline field
     * below is read likewise for both cancel getters.
     */
    public String acceptButtonTextOverride = null;
    public String declineButtonTextOverride = null;
    public String attributionTextOverride = null;
    public String termsUrlOverride = null;
    public String termsLinkTextOverride = null;

    public REInviteValuesProvider(Application application)
    {
        super(application);
    }

    @Override
    public String getInviteTitle() {
        if (this.inviteTitleOverride != null) {
            return this.inviteTitleOverride;
        } else {
            return super.getInviteTitle();
        }
    }

    @Override
    public String getInSessionInviteText() {
        if (this.inSessionInviteTextOverride != null) {
            return this.inSessionInviteTextOverride;
        } else {
            return super.getInSessionInviteText();
        }
    }

    @Override
    public String getAttributionText() {
        if (this.attributionTextOverride != null) {
            return this.attributionTextOverride;
        } else {
            return super.getAttributionText();
        }
    }

    @Override
    public String getAcceptButtonText() {
        if (this.acceptButtonTextOverride != null) {
            return this.acceptButtonTextOverride;
        } else {
            return super.getAcceptButtonText();
        }
    }

    @Override
    public String getDeclineButtonText() {
        if (this.declineButtonTextOverride != null) {
            return this.declineButtonTextOverride;
        } else {
            return super.getDeclineButtonText();
        }
    }

    @Override
    public String getTermsUrl() {
        if (this.termsUrlOverride != null) {
            return this.termsUrlOverride;
        } else {
            return super.getTermsUrl();
        }
    }

    @Override
    public String getTermsLinkText() {
        if (this.termsLinkTextOverride != null) {
            return this.termsLinkTextOverride;
        } else {
            return super.getTermsLinkText();
        }
    }

}
