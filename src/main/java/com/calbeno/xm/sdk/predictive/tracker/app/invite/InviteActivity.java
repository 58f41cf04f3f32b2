/*
 * Hosts the invite UI as an Android activity that checks its launch intent, builds an invite state
 * machine and then sends lifecycle, back and button events to whichever invite state is current.
 * Every early exit in onCreate calls finish() and leaves inviteFlow null, which is why the later
 * callbacks check it before use. The activity also owns a progress dialog. It sets the shared
 * TrackingContext's survey-activity flag in onResume and clears it in onPause. Callers read the
 * loaded configuration back through getConfiguration.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event;
import com.calbeno.xm.sdk.common.instrumentation.ExpPage;
import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;
import com.calbeno.xm.sdk.common.utils.Util;
import com.calbeno.xm.sdk.common.utils.valuesProvider.ValuesProvider;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.state.InviteState;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.state.InviteStateManager;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.state.InviteStateType;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.state.InviteStateContext;

/**
 * Activity hosting the invite flow
 */
public class InviteActivity extends AbstractInviteActivityDelegate implements ExpPage {
    /**
     * Contextual configuration parsed from the CONTEXT_CONFIG extra. onCreate finishes the
     * activity when parsing yields null, so after a full onCreate it is non-null. Its landscape
     * flag decides whether orientation is locked.
     */
    protected IConfiguration configuration;

    /*
     * Invite state machine
     */
    private InviteStateContext inviteFlow;

    /*
     * Progress dialog with a spinning wheel for displaying an interstitial state.
     */
    private ProgressDialog progressDialog;

    /**
     * Last known screen orientation
     */
    private int orientation;

    /**
     * The configuration related to the current measure
     */
    protected MeasureConfigurationInternal measureConfig;

    /**
     * Source of user-facing strings, taken from TrackingContext near the end of onCreate.
     * showProgressDialog and onTermsClick read it, so they rely on onCreate having reached that
     * assignment.
     */
    protected ValuesProvider stringsProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Deserialize and check parameters
        Intent intent = getIntent();
        // TrackingContext is read as a process-wide singleton, and a null result ends the activity
        // below instead of failing later.
        TrackingContext trackingContext = TrackingContext.getInstance();

        if (intent == null) {
            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, "InviteActivity started with null intent. Finishing activity.");
            finish();
            return;
        }

        if (trackingContext == null) {
            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, "TrackingContext is null. Cannot proceed with invite.");
            finish();
            return;
        }

        if (trackingContext.getState() == null) {
            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, "PersistedState state is null. Cannot proceed with invite.");
            finish();
            return;
        }

        TrackingStates state = trackingContext.getState().getState();

        // Only these four tracking states allow the invite UI. Any other state finishes the
        // activity without showing anything.
        if (!(state == TrackingStates.RULES_ENGINE_TRACKING || state == TrackingStates.INVITED || state == TrackingStates.EXIT_SURVEY_INVITED || state == TrackingStates.CONTACT_INVITED)) {
            Logging.log(Logging.LogLevel.WARN, LogTags.TRIGGER_CODE, "Not displaying the invite window because we are not in an Invited state. ");
            finish(); // we won't display the invite window because we don't meet the conditions.
            return;
        }

        // get the measure configuration:
        measureConfig = (MeasureConfigurationInternal) intent.getSerializableExtra("MEASURE_CONFIG");
        // A missing measure configuration is only logged here. The contact states' handleBack, for
        // example, treats a null one as not email-only.
        if (null == measureConfig) {
            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, "MeasureConfiguration is null. Proceeding without it.");
        }

        // populate the contextual configuration from the intent:
        String contextConfig = (String) intent.getSerializableExtra("CONTEXT_CONFIG");
        // getSerializableExtra returns null when the extra is absent. Whatever
        // currentConfigurationFromJson then returns, a null result aborts the invite.
        configuration = trackingContext.currentConfigurationFromJson(contextConfig);
        if (null == configuration) {
            Logging.log(Logging.LogLevel.WARN, LogTags.TRIGGER_CODE, "Not displaying the invite window because configuration error. ");
            finish();
            return;
        }

        // The initial state to display. The cast expects the extra to hold an InviteStateType, and
        // a missing value ends the activity.
        InviteStateType stateType = (InviteStateType) (intent.getSerializableExtra("STATE_TYPE"));
        if (stateType == null) {
            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, "InviteStateType is null. Cannot set state.");
            finish();
            return;
        }

        // Show a fade in/out animation when opening/closing the invite view
        overridePendingTransition(R.anim.exp_fade_in, R.anim.exp_fade_out);

        /*
         * Initialize the invite flow:
         */
        inviteFlow = new InviteStateManager(this, measureConfig, configuration);

        // Portrait is locked only when the configuration disallows landscape; otherwise
        // orientation is left to the system.
        if (!configuration.getSupportLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.exp_invite);

        // Configure the window
        Window window = getWindow();
        if (window != null) {
            // SOFT_INPUT_ADJUST_RESIZE resizes the window when the soft keyboard opens, so the
            // contact fields and buttons stay reachable above it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        /*
         * Set the UI to the correct state:
         */
        inviteFlow.transitionTo(stateType);
        // Set the strings provider
        stringsProvider = trackingContext.getStringsProvider();

        // Set orientation
        Resources resources = getResources();
        // Records the starting orientation so onConfigurationChanged can tell a rotation from
        // other configuration changes. If resources or their configuration are null, the field
        // stays 0.
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            if (configuration != null) {
                orientation = configuration.orientation;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real orientation change refreshes the flow; for example, portrait to landscape
        // stores the new value and passes it to refresh. Other changes stop at the superclass.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;

            // inviteFlow is null when onCreate finished early, so a rotation then does nothing.
            if (inviteFlow != null) inviteFlow.refresh(orientation);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the current state release its view. destroyView goes through getView, which in the
        // states shown builds the view when none exists yet.
        if (inviteFlow != null) {
            InviteState curState = inviteFlow.getState();
            if (curState != null) curState.destroyView(this);
        }
    }

    /**
     * Pausing always dismisses any progress dialog and clears the survey-activity flag that
     * onResume set.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Dismiss the progress dialog if it's showing
        dismissProgressDialog();

        // The fade transition is overridden again only when the activity is finishing, so the exit
        // animates like the entry. A pause without finishing gets no override.
        if (isFinishing()) overridePendingTransition(R.anim.exp_fade_in, R.anim.exp_fade_out); // animate only if the invite window is getting dismissed

        // reset the survey activity state:
        TrackingContext.getInstance().setSurveyActivityInitiated(false);
    }

    /**
     * onPostResume runs after onResume and passes the current state's view its resume hook once
     * the activity is fully resumed.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (inviteFlow != null) {
            InviteState curState = inviteFlow.getState();
            if (curState != null) curState.resumeView(this);
        }
    }

    /**
     * Marks the survey activity as started on the shared TrackingContext. onPause resets the flag,
     * so it follows the time the invite is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        TrackingContext.getInstance().setSurveyActivityInitiated(true);
    }

    /**
     * Builds a new traditional-theme dialog on each call and stores it in progressDialog, which
     * dismissProgressDialog and getIsProgressDialogShowing then consult. The message comes from
     * stringsProvider.
     */
    @Override
    public void showProgressDialog() {
        progressDialog = new ProgressDialog(this, AlertDialog.THEME_TRADITIONAL);
        progressDialog.setMessage(stringsProvider.getProgressMessage());
        progressDialog.show();
    }

    @Override
    public void dismissProgressDialog() {
        // Dismissal is tried only for a dialog that is showing. An IllegalArgumentException, which
        // Android raises when the dialog's window is no longer attached, is logged instead of
        // propagating.
        if (getIsProgressDialogShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException ex) {
                Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, "Caught an exception while dismissing progress dialog. ex: " + ex.getMessage());
            }
        }
        // The field is cleared in every case, so getIsProgressDialogShowing returns false until
        // another dialog is shown.
        progressDialog = null;
    }

    @Override
    public boolean getIsProgressDialogShowing() {
        // False both when no dialog exists and when the stored one has already been hidden.
        return (progressDialog != null && progressDialog.isShowing());
    }

    /**
     * Back goes to the current state, which decides whether to navigate, decline or close.
     * super.onBackPressed is never called, so the activity finishes on back only if the state
     * makes it.
     */
    @Override
    public void onBackPressed() {
        if ((inviteFlow != null) && (inviteFlow.getState() != null))
            inviteFlow.getState().handleBack(this);
    }

    /**
     * The button index is passed through unchanged, and each state maps it. In the contact states,
     * for example, 0 submits and 1 closes the flow.
     */
    @Override
    public void onButtonPressed(int buttonIndex) {
        if ((inviteFlow != null) && (inviteFlow.getState() != null))
            inviteFlow.getState().handleButton(this, buttonIndex);
    }

    /**
     * The close control also goes to the state: the contact and choice states decline and dismiss,
     * while ThankYouState only closes the modal.
     */
    @Override
    public void onButtonXPressed() {
        if ((inviteFlow != null) && (inviteFlow.getState() != null))
            inviteFlow.getState().handleButtonX(this);
    }

    /**
     * Opens the terms URL from stringsProvider in a browser, then logs an external-link event with
     * the label shown.
     */
    @Override
    public void onTermsClick() {
        Util.launchUrlInBrowser(this, stringsProvider.getTermsUrl());
        logExternalLinkOpened("Privacy policy clicked");
    }

    /**
     * Logs an EXTERNAL_LINK_OPENED ingestion event whose fs_reason property carries the given
     * label.
     */
    private void logExternalLinkOpened(String reason) {
        Event e = new Event(Event.EventType.EXTERNAL_LINK_OPENED);
        e.addProperty("fs_reason", reason);

        EventLogger.logEvent(e);
    }

    /**
     * Returns null, so this page reports no name through ExpPage.
     */
    @Override
    public String expPageName() {
        return null;
    }

    /**
     * Returns the contextual configuration parsed in onCreate. It is null if onCreate exited
     * before parsing or parsing failed.
     */
    @Override
    public IConfiguration getConfiguration() {
        return configuration;
    }
}
