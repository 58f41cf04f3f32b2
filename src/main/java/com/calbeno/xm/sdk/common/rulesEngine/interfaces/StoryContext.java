/*
 * Gives a running story what it needs from its host: eligibility and pending-invite checks,
 * sampling decisions, launch and page-view counters, shown histories, significant events, property
 * reads and typed property writes, and the presentation actions that steps trigger. Invite,
 * contact invite and modal view presentation are Kotlin suspending calls that complete with a
 * Boolean, while survey display and survey notification return at once.
 */
package com.calbeno.xm.sdk.common.rulesEngine.interfaces;

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.configuration.SignificantEvent;
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.SendSurveyNotificationStep;
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.ShowContactInviteStep;
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.ShowInviteStep;
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.ShowModalViewStep;
import com.calbeno.xm.sdk.common.rulesEngine.model.steps.ShowSurveyStep;
import com.calbeno.xm.sdk.rulesEngine.properties.PropertyException;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kotlin.coroutines.Continuation;

public interface StoryContext {

    boolean isEligible();

    boolean isInvitePendingCompletion();

    Object getProperty(String name);

    boolean isSampledIn(MeasureConfigurationInternal surveyConfigurationInternal);

    boolean isSampledIn(int samplingRate);

    boolean isSampledIn(int samplingRate, String name);

    void onSamplingCheckCompleted(boolean result);

    int getLaunchCount();

    Date getLastLaunchDate();

    Date getFirstLaunchDate();

    void logInviteShown(EXPHashable step);

    HashMap<String, Date> getShownInvites();

    HashMap<String, Date> getShownSurveys();

    Map<String, SignificantEvent> getSignificantEvents();

    int getPageViews();

    void logSurveyShown(String surveyId);

    /**
     * The three setters differ only in value type. Each declares the checked
     * ConfigurationMismatch, so any step calling them must handle it.
     */
    void setBoolProperty(
            String name,
            boolean value,
            boolean isPermanent,
            boolean sendNotification
    ) throws PropertyException.ConfigurationMismatch;

    void setIntProperty(
            String name,
            int value,
            boolean isPermanent,
            boolean sendNotification
    ) throws PropertyException.ConfigurationMismatch;

    void setStringProperty(
            String name,
            String value,
            boolean isPermanent,
            boolean sendNotification
    ) throws PropertyException.ConfigurationMismatch;

    /**
     * Returns Object and takes a Continuation because this is the Java view of a Kotlin suspend
     * function. The result is either the Boolean outcome or the coroutine suspended marker, and in
     * the second case the Boolean arrives later through the continuation.
     */
    Object showContactInvite(
            ShowContactInviteStep step,
            Continuation<? super Boolean> continuation
    );

    void showSurvey(ShowSurveyStep step);

    Object showModalView(
            ShowModalViewStep step,
            Continuation<? super Boolean> continuation
    );

    void sendSurveyNotification(SendSurveyNotificationStep step);

    Object showInvite(ShowInviteStep step, Continuation<? super Boolean> continuation);

    MeasureConfigurationInternal getSurvey();
}
