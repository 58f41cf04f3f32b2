package com.calbeno.xm.sdk.common.storyEngine.enums;

/**
 * The states of the Predictive tracker. InviteActivity only shows an invite in one of the
 * invited states or while the story engine is tracking.
 */
public enum TrackingStates {
    /** Counting launches, page views and significant events against the measures' criteria. */
    TRACKING,
    /** An in-session invite is on screen. */
    INVITED,
    /** An exit invite is on screen. */
    EXIT_SURVEY_INVITED,
    /** A contact invite is on screen. */
    CONTACT_INVITED,
    /** An exit invite was accepted; its notification is pending until the app goes to the background. */
    EXIT_INVITE_ACCEPTED,
    /** The survey is on screen. */
    SURVEY_DISPLAYED,
    /** The invite was declined. */
    INVITE_DECLINED,
    /** The survey was completed. */
    SURVEY_COMPLETED,
    /** The story engine decides when to invite. */
    RULES_ENGINE_TRACKING
}
