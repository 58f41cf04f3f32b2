package com.calbeno.xm.sdk.common.storyEngine.listeners;

/**
 * Common type of the invite listeners an app can set (Predictive.setInviteListener,
 * SurveyManagement.setInviteListener). The callbacks are in its sub-interfaces:
 * DefaultInviteListener for invite and survey outcomes, CustomContactInviteListener for an app
 * that shows the invite itself.
 */
public interface BaseInviteListener {
}
