/*
 * Applies any launch extras to the SDK, sets a custom parameter and registers a listener that
 * prints every invite and survey outcome when the screen is created. Each visitPage call then
 * raises the page count and asks for an eligibility decision, whose result reaches that listener.
 * The listener is set in onCreate, so it is in place before any visit can report an outcome. The
 * CPP call goes through Core's queue, so it may be applied only after the SDK has started.
 */
package com.calbeno.xm.example;

import android.app.Activity;
import android.os.Bundle;

import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.sdk.Predictive;
import com.calbeno.xm.sdk.PredictiveLaunchArgumentsHelper;
import com.calbeno.xm.sdk.common.configuration.EligibleMeasureConfigurations;
import com.calbeno.xm.sdk.common.configuration.MeasureConfiguration;
import com.calbeno.xm.sdk.predictive.tracker.listeners.DefaultInviteListener;

/**
 * The example app's screen: sets a custom parameter, counts a page view for each visit and asks
 * whether the user is eligible for the configured survey, printing what the SDK answers.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a test run, the launching intent's EXP_ extras set up and (re)start the SDK.
        if (getIntent().getExtras() != null) {
            new PredictiveLaunchArgumentsHelper().parseLaunchArguments(this, getIntent().getExtras(), getApplication());
        }
        // Core queues this until the SDK has started. It then persists the value, so it survives
        // later starts; setting "plan" again overwrites it.
        Core.addCPPValue("plan", "gold");
        Predictive.setInviteListener(new PrintingInviteListener());
    }

    /** Called for each page the user visits. */
    public void visitPage() {
        Predictive.incrementPageViews();
        // The count is raised before the check, so the check runs with this visit already counted.
        Predictive.checkIfEligibleForSurvey();
    }

    private static class PrintingInviteListener implements DefaultInviteListener {
        /**
         * Both the measures and their chosen configuration may be null, and then only the callback
         * name is printed. With a chosen survey id of 7, onInvitePresented prints "Invite
         * listener: invite presented (survey 7)".
         */
        private static void print(String callback, EligibleMeasureConfigurations measures) {
            MeasureConfiguration chosen = measures == null ? null : measures.getChosenEligibleMeasureConfiguration();
            System.out.println("Invite listener: " + callback + (chosen == null ? "" : " (survey " + chosen.getSurveyId() + ")"));
        }

        /**
         * Each callback only forwards its own label, so the printed line tells which outcome the
         * SDK reported.
         */
        @Override public void onInviteNotShownWithEligibilityFailed(EligibleMeasureConfigurations m) { print("not eligible", m); }
        @Override public void onInviteNotShownWithSamplingFailed(EligibleMeasureConfigurations m) { print("not sampled", m); }
        @Override public void onInvitePresented(EligibleMeasureConfigurations m) { print("invite presented", m); }
        @Override public void onInviteCompleteWithAccept(EligibleMeasureConfigurations m) { print("invite accepted", m); }
        @Override public void onInviteCompleteWithDecline(EligibleMeasureConfigurations m) { print("invite declined", m); }
        @Override public void onSurveyPresented(EligibleMeasureConfigurations m) { print("survey presented", m); }
        @Override public void onSurveyCancelledByUser(EligibleMeasureConfigurations m) { print("survey cancelled", m); }
        @Override public void onSurveyCompleted(EligibleMeasureConfigurations m) { print("survey completed", m); }
        @Override public void onSurveyCancelledWithNetworkError(EligibleMeasureConfigurations m) { print("survey network error", m); }
        @Override public void onInviteCancelledWithNetworkError(EligibleMeasureConfigurations m) { print("invite network error", m); }
        @Override public void onInviteNotShownWithNetworkError(EligibleMeasureConfigurations m) { print("invite not shown, network error", m); }
    }
}
