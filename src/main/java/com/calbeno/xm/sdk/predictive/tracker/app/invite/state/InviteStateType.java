/*
 * Names every invite screen; the contact and re-contact groups each have intro, email, text and
 * email-only variants.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

import java.io.Serializable;

/**
 * The screens of the invite flow. InviteStateManager.createState maps each one to a state class.
 */
public enum InviteStateType implements Serializable {
    IN_SESSION_INTRO,
    EXIT_SURVEY_INTRO,
    CONTACT_INTRO,
    CONTACT_INFO_EMAIL,
    CONTACT_INFO_TEXT,
    CONTACT_EMAIL_ONLY_INTRO,
    RE_CONTACT_INTRO,
    RE_CONTACT_INFO_EMAIL,
    RE_CONTACT_INFO_TEXT,
    RE_CONTACT_EMAIL_ONLY_INTRO,
    THANK_YOU
}
