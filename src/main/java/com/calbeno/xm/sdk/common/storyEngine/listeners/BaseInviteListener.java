package com.calbeno.xm.sdk.common.storyEngine.listeners;

/**
 * Common type of the invite listeners an app can set (Predictive.setInviteListener,
 * SurveyManagement.setInviteListener). The callbacks are in its sub-interfaces:
 * DefaultInviteListener for invite and survey outcomes, CustomContactInviteListener,
 * CustomExitSurveyInviteListener and CustomInSessionInviteListener for an app that shows invites
 * itself.
 */
public interface BaseInviteListener {
}
