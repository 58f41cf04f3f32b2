/*
 * Drives the Predictive tracker: one process-wide instance owns the persisted criteria
 * (PersistedState), the current TrackerState and the collaborators set from outside (sampling
 * selection, exit survey client, notification service). checkState filters the configured measures
 * by criteria and sampling, then presentInvite moves the tracker state on and shows an invite.
 * User actions are forwarded to the state object, which calls back into the ITrackerStateContext
 * methods at the end of the class; those methods log events and tell the invite listener. Session
 * callbacks from StateManager count launches and drive the exit-notification lifecycle. Most
 * behaviour depends on update having run once with an application.
 */
package com.calbeno.xm.sdk.predictive.tracker;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.configuration.ContactType;
import com.calbeno.xm.sdk.common.configuration.EligibleMeasureConfigurations;
import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.configuration.SurveyType;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event;
import com.calbeno.xm.sdk.common.rulesEngine.events.EventPublisher;
import com.calbeno.xm.sdk.common.rulesEngine.events.PresentationEvent;
import com.calbeno.xm.sdk.common.session.SessionEventObserver;
import com.calbeno.xm.sdk.common.stateTracking.StateManager;
import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;
import com.calbeno.xm.sdk.common.storyEngine.listeners.BaseInviteListener;
import com.calbeno.xm.sdk.common.storyEngine.listeners.CustomContactInviteListener;
import com.calbeno.xm.sdk.common.storyEngine.listeners.CustomExitSurveyInviteListener;
import com.calbeno.xm.sdk.common.storyEngine.listeners.CustomInSessionInviteListener;
import com.calbeno.xm.sdk.common.storyEngine.enums.EventTrigger;
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.enums.SdkEventType;
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.events.MobSdkEvent;
import com.calbeno.xm.sdk.common.utils.SamplingRateChecker;
import com.calbeno.xm.sdk.common.utils.valuesProvider.DefaultValuesProvider;
import com.calbeno.xm.sdk.common.utils.valuesProvider.ValuesProvider;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.InviteActivity;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.state.InviteStateType;
import com.calbeno.xm.sdk.predictive.tracker.app.survey.PredictiveSurveyActivity;
import com.calbeno.xm.sdk.predictive.tracker.listeners.DefaultInviteListener;
import com.calbeno.xm.sdk.predictive.tracker.network.SurveyEvent;
import com.calbeno.xm.sdk.predictive.tracker.service.Callback;
import com.calbeno.xm.sdk.predictive.tracker.service.ExitSurveyServiceClient;
import com.calbeno.xm.sdk.predictive.tracker.state.ContactInvitedState;
import com.calbeno.xm.sdk.predictive.tracker.state.ExitInviteAcceptedState;
import com.calbeno.xm.sdk.predictive.tracker.state.ExitSurveyInvitedState;
import com.calbeno.xm.sdk.predictive.tracker.state.ITrackerStateContext;
import com.calbeno.xm.sdk.predictive.tracker.state.InviteDeclinedState;
import com.calbeno.xm.sdk.predictive.tracker.state.InvitedState;
import com.calbeno.xm.sdk.predictive.tracker.state.MeasureTrackerState;
import com.calbeno.xm.sdk.predictive.tracker.state.SurveyCompletedState;
import com.calbeno.xm.sdk.predictive.tracker.state.SurveyDisplayedState;
import com.calbeno.xm.sdk.predictive.tracker.state.TrackerState;
import com.calbeno.xm.sdk.predictive.tracker.state.TrackingState;
import com.calbeno.xm.sdk.rulesEngine.survey.StorySurveyConfiguration;
import com.calbeno.xm.sdk.surveymanagement.listener.InviteListenerRegistry;
import com.calbeno.xm.sdk.surveymanagement.services.NotificationServiceImpl;
import com.calbeno.xm.sdk.surveymanagement.util.UserSamplingSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

/**
 * The Predictive tracker of the process: it keeps the persisted criteria and state, runs the
 * eligibility check over the measures, presents invites (the SDK's invite screen or the app's own
 * through a custom listener), opens surveys, schedules exit notifications and tells the invite
 * listener each outcome. User actions go to the current tracker state, which calls back through
 * ITrackerStateContext.
 */
public class TrackingContext implements ITrackerStateContext, SessionEventObserver {

    /**
     * The step of a contact submission that failed for want of a network.
     */
    public enum SubmitFailureKind {
        SENDING_DETAILS
    }

    /**
     * Intent extras of InviteActivity and the survey activities.
     */
    static final String EXTRA_MEASURE_CONFIG = "MEASURE_CONFIG";
    static final String EXTRA_CONTEXT_CONFIG = "CONTEXT_CONFIG";
    static final String EXTRA_STATE_TYPE = "STATE_TYPE";

    /**
     * Created lazily and never replaced. NotificationWorker reads it too, so in a process where
     * update has not run, state, strings and services are still null.
     */
    private static TrackingContext instance;

    private Application application;
    private IConfiguration configuration;
    private PersistedState state;
    /**
     * Starts as a plain tracking state so the dispatching methods never meet null. initializeState
     * replaces it with the persisted one.
     */
    private TrackerState trackerState = new TrackingState();
    /**
     * update replaces this with a DefaultValuesProvider whenever it receives an application, so a
     * provider set earlier through setStringsProvider does not survive a later update.
     */
    private ValuesProvider stringsProvider;
    private UserSamplingSelection userSamplingSelection;
    private ExitSurveyServiceClient exitSurveyServiceClient;
    private NotificationServiceImpl notificationService;
    /**
     * The measures of the last eligibility check, handed to the listener with each outcome.
     */
    private EligibleMeasureConfigurations eligibleMeasureConfigurations;
    /**
     * Compared by identity in getEligibleMeasureConfigurations, so an equal but separately created
     * measure does not reuse the cached eligibility result.
     */
    private MeasureConfigurationInternal chosenMeasure;
    /**
     * volatile because activities on the main thread and other callers read and write it without
     * taking the instance lock.
     */
    private volatile boolean surveyActivityInitiated = false;

    public static synchronized TrackingContext getInstance() {
        if (instance == null) {
            instance = new TrackingContext();
        }
        return instance;
    }

    /**
     * Takes a new configuration. The first call also loads the persisted state and starts listening
     * to sessions, each session start counting as a launch. A null application keeps the previous
     * one.
     */
    public synchronized void update(Application application, IConfiguration configuration) {
        if (application != null) {
            this.application = application;
        }
        this.configuration = configuration;
        // The application may come from an earlier call, so a later update with a null application
        // still refreshes the strings provider and copies contact details.
        if (this.application != null) {
            this.stringsProvider = new DefaultValuesProvider(this.application);
            // Only the first update with an application loads state, recovers it and registers for
            // sessions, so the observer is never added twice. Recovery must come after loading,
            // since it reads the loaded state.
            if (state == null) {
                initializeState(this.application);
                recoverInterruptedState();
                StateManager.getInstance().addSessionEventObserver(this);
            }
        }
        // Contact details given in an earlier launch are kept in the persisted state.
        if (state != null && configuration != null) {
            // Details already in the configuration win; persisted ones only fill gaps. Example: if
            // the configuration has an email and the persisted state has an email and a phone,
            // only the phone is copied.
            for (java.util.Map.Entry<ContactType, String> entry : state.getAllContactDetails().entrySet()) {
                if (configuration.getContactDetails(entry.getKey()) == null) {
                    configuration.setContactDetails(entry.getKey(), entry.getValue());
                }
            }
            // Unlike the details, a persisted preferred type overrides whatever type the
            // configuration was given.
            if (state.getPreferredContactType() != null) {
                configuration.setPreferredContactType(state.getPreferredContactType());
            }
        }
    }

    /**
     * (Re)loads the persisted state and the tracker state it names, as persisted.
     */
    public synchronized void initializeState(Context context) {
        state = PersistedState.load(context);
        // The persisted measure is handed to the state as stored, so a measure-bearing state keeps
        // its measure across process restarts.
        trackerState = createTrackerState(state.getState(), state.getMeasureConfiguration());
    }

    /**
     * An invite or survey screen does not outlive its process: a state left showing one goes back
     * to tracking at the first start of a process.
     */
    private void recoverInterruptedState() {
        // Example: a process killed while the invite screen was up persisted INVITED; the next
        // start moves it to TRACKING, and setTrackerState persists that with a null measure.
        // EXIT_INVITE_ACCEPTED, INVITE_DECLINED and SURVEY_COMPLETED are kept, so a pending exit
        // notification and past outcomes survive restarts.
        switch (state.getState()) {
            case INVITED:
            case CONTACT_INVITED:
            case EXIT_SURVEY_INVITED:
            case SURVEY_DISPLAYED:
                setTrackerState(new TrackingState());
                break;
            default:
                break;
        }
    }

    private static TrackerState createTrackerState(TrackingStates type, MeasureConfigurationInternal measure) {
        // type is never null here, because PersistedState.fillMissing defaults it.
        switch (type) {
            case INVITED:
                return new InvitedState(measure);
            case CONTACT_INVITED:
                return new ContactInvitedState(measure);
            case EXIT_SURVEY_INVITED:
                return new ExitSurveyInvitedState(measure);
            case EXIT_INVITE_ACCEPTED:
                return new ExitInviteAcceptedState(measure);
            case SURVEY_DISPLAYED:
                return new SurveyDisplayedState(measure);
            case INVITE_DECLINED:
                return new InviteDeclinedState();
            case SURVEY_COMPLETED:
                return new SurveyCompletedState();
            default:
                // RULES_ENGINE_TRACKING: the story engine installs its own state when it starts.
                return new TrackingState();
        }
    }

    /**
     * Forgets the persisted criteria and state, as after a fresh install.
     */
    public synchronized void reset() {
        if (application == null) {
            return;
        }
        // The stored JSON is cleared before the reload so the reload starts from a fresh object.
        // The session observer stays registered, and the configuration keeps the contact details
        // already copied into it.
        PersistedState.clear(application);
        initializeState(application);
    }

    public PersistedState getState() {
        return state;
    }

    public IConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * The configuration given to update, or Core's when none was.
     */
    public IConfiguration getCurrentConfiguration() {
        if (configuration != null) {
            return configuration;
        }
        CoreContext coreContext = CoreContext.getInstance();
        return coreContext != null ? coreContext.getConfiguration() : null;
    }

    /**
     * Rebuilds the configuration an invite screen was started with (its raw JSON), with the contact
     * details and preferred contact type set since. Null when the JSON is not a configuration.
     */
    public IConfiguration currentConfigurationFromJson(String json) {
        // Details set since the screen started overwrite those in the JSON. The preferred type is
        // copied even when it is null.
        IConfiguration result = com.calbeno.xm.sdk.common.configuration.Configuration.fromJson(json);
        IConfiguration current = getCurrentConfiguration();
        if (result != null && current != null) {
            for (java.util.Map.Entry<ContactType, String> entry : current.getAllContactDetails().entrySet()) {
                result.setContactDetails(entry.getKey(), entry.getValue());
            }
            result.setPreferredContactType(current.getPreferredContactType());
        }
        return result;
    }

    public ValuesProvider getStringsProvider() {
        return stringsProvider;
    }

    public void setStringsProvider(ValuesProvider stringsProvider) {
        this.stringsProvider = stringsProvider;
    }

    public TrackerState getTrackerState() {
        return trackerState;
    }

    @Override
    public synchronized void setTrackerState(TrackerState trackerState) {
        this.trackerState = trackerState;
        // Before the first update with an application, the new state lives only in memory and is
        // lost with the process.
        if (state != null) {
            // Only measure-bearing states persist a measure. The others store null, so they come
            // back from createTrackerState without one.
            MeasureConfigurationInternal measure = trackerState instanceof MeasureTrackerState
                    ? ((MeasureTrackerState) trackerState).getMeasureConfiguration() : null;
            state.setState(trackerState.getType(), measure);
        }
        Logging.log(Logging.LogLevel.DEBUG, LogTags.TRIGGER_CODE, "Tracker state: " + trackerState.getType());
    }

    public UserSamplingSelection getUserSamplingSelection() {
        return userSamplingSelection;
    }

    public void setUserSamplingSelection(UserSamplingSelection userSamplingSelection) {
        this.userSamplingSelection = userSamplingSelection;
    }

    public ExitSurveyServiceClient getExitSurveyServiceClient() {
        return exitSurveyServiceClient;
    }

    public void setExitSurveyServiceClient(ExitSurveyServiceClient exitSurveyServiceClient) {
        this.exitSurveyServiceClient = exitSurveyServiceClient;
    }

    public NotificationServiceImpl getNotificationService() {
        return notificationService;
    }

    public void setNotificationServiceImpl(NotificationServiceImpl notificationService) {
        this.notificationService = notificationService;
    }

    /**
     * The listener is shared with Survey Management: the last one set by either is told.
     */
    private BaseInviteListener getInviteListener() {
        // Outcomes reach this listener only through notifyListener, and only if it is a
        // DefaultInviteListener.
        return InviteListenerRegistry.getInviteListener();
    }

    public void setInviteListener(BaseInviteListener inviteListener) {
        InviteListenerRegistry.setInviteListener(inviteListener);
        EventLogger.logEvent(new Event(Event.EventType.SET_INVITE_LISTENER));
    }

    /**
     * True while an invite or survey activity is in front.
     */
    public boolean isSurveyActivityInitiated() {
        return surveyActivityInitiated;
    }

    public void setSurveyActivityInitiated(boolean surveyActivityInitiated) {
        this.surveyActivityInitiated = surveyActivityInitiated;
    }

    /**
     * False when the device is in landscape and the configuration does not support it.
     */
    public boolean isOrientationSupported() {
        IConfiguration current = getCurrentConfiguration();
        // When the configuration or application is not known yet, the orientation counts as
        // supported, so this check never blocks on its own.
        if (application == null || current == null || current.getSupportLandscape()) {
            return true;
        }
        return application.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    // Criteria

    public int getPageViews() {
        // Before state is loaded, the page count reads as 0, and the mutators below do nothing.
        return state != null ? state.getPageViews() : 0;
    }

    public void incrementPageViews() {
        if (state != null) state.incrementPageViews();
    }

    public void incrementSignificantEventsCountWithKey(String key) {
        if (state != null && key != null) state.incrementSignificantEventCount(key);
    }

    public void setSignificantEventCount(String key, int count) {
        if (state != null && key != null) state.setSignificantEventCount(key, count);
    }

    public void resetSignificantEventCount(String key) {
        if (state != null && key != null) state.resetSignificantEventCount(key);
    }

    public void resetSignificantEvents() {
        if (state != null) state.resetSignificantEvents();
    }

    // Eligibility

    /**
     * Checks the measures against the criteria, first eligible one first, and samples the chosen
     * one. The listener hears that no measure was eligible, that the user was not sampled, or that
     * the invite was presented. Only runs while tracking and when the orientation is supported.
     */
    public void checkState() {
        IConfiguration current = getCurrentConfiguration();
        if (state == null || current == null) {
            Logging.log(Logging.LogLevel.WARN, LogTags.TRIGGER_CODE, "Eligibility not checked: the tracker has no configuration");
            return;
        }
        EventLogger.logEvent(new Event(Event.EventType.ELIGIBILITY_CHECK_REQUESTED));
        // Any state other than TRACKING blocks a new check, including states left by the story
        // engine. A check made while an invite is pending or showing therefore does nothing and
        // tells the listener nothing.
        if (trackerState.getType() != TrackingStates.TRACKING) {
            Logging.log(Logging.LogLevel.INFO, LogTags.TRIGGER_CODE, "Eligibility not checked: tracker state is " + trackerState.getType());
            return;
        }
        if (!isOrientationSupported()) {
            Logging.log(Logging.LogLevel.INFO, LogTags.TRIGGER_CODE, "Eligibility not checked: landscape is not supported");
            return;
        }

        List<MeasureConfigurationInternal> eligible = new ArrayList<>();
        List<MeasureConfigurationInternal> measures = current.getMeasureConfigs();
        // A configuration with no measure list counts as having no measures and reaches the
        // ineligible branch below.
        for (MeasureConfigurationInternal measure : measures != null ? measures : Collections.<MeasureConfigurationInternal>emptyList()) {
            // Survey Management and story surveys are shown on request, never by criteria.
            if (measure.getSurveyTypeType() == SurveyType.SURVEY_MANAGEMENT) {
                continue;
            }
            // The criteria are read fresh for every measure, with the event map copied each time,
            // so counts changed on another thread during the loop may differ between measures.
            if (measure.isEligible(state.getPageViews(), state.getFirstLaunchDate(), state.getLastLaunchDate(),
                    state.getSignificantEvents(), state.getLaunchCount())) {
                eligible.add(measure);
            }
        }

        if (eligible.isEmpty()) {
            chosenMeasure = null;
            // The listener still receives an object: an empty list with no chosen measure.
            eligibleMeasureConfigurations = new EligibleMeasureConfigurations(eligible, null);
            EventLogger.logEvent(new Event(Event.EventType.ELIGIBILITY_FAILED));
            Logging.log(Logging.LogLevel.INFO, LogTags.TRIGGER_CODE, "No measure is eligible");
            notifyListener(l -> l.onInviteNotShownWithEligibilityFailed(eligibleMeasureConfigurations));
            return;
        }

        // Configuration order decides. Example: with measures A (ineligible), B and C (both
        // eligible), B is chosen and the listener sees the list [B, C] with B chosen; C is never
        // sampled this time.
        MeasureConfigurationInternal chosen = eligible.get(0);
        chosenMeasure = chosen;
        eligibleMeasureConfigurations = new EligibleMeasureConfigurations(eligible, chosen);
        EventLogger.logEvent(new SurveyEvent(Event.EventType.ELIGIBILITY_MET, chosen));

        // Only the chosen measure is sampled. A user sampled out of B is not tried against C in
        // the same check.
        if (!isSampledIn(chosen)) {
            EventLogger.logEvent(new SurveyEvent(Event.EventType.USER_NOT_IN_SAMPLING_POOL, chosen));
            Logging.log(Logging.LogLevel.INFO, LogTags.TRIGGER_CODE, "Eligible, but not sampled in: " + chosen.getName());
            notifyListener(l -> l.onInviteNotShownWithSamplingFailed(eligibleMeasureConfigurations));
            return;
        }
        EventLogger.logEvent(new SurveyEvent(Event.EventType.USER_IN_SAMPLING_POOL, chosen));
        logWebSdkEvent(SdkEventType.InviteShown, chosen, EventTrigger.CriteriaMet);
        presentInvite(chosen);
    }

    private boolean isSampledIn(MeasureConfigurationInternal measure) {
        // A sampling selection, when one is set, decides alone; otherwise the measure's rate is
        // checked against its localized or default survey id.
        if (userSamplingSelection != null) {
            return userSamplingSelection.checkIsUserEnabled(measure);
        }
        return new SamplingRateChecker(application).isSampledIn(measure.getSamplingRate(), measure.getLocalizedOrDefaultSurveyId());
    }

    /**
     * Moves to the measure's invited state and shows its invite: a custom listener of the invite's
     * type is asked to show it, otherwise the invite screen opens.
     */
    private void presentInvite(MeasureConfigurationInternal measure) {
        TrackerState invited;
        InviteStateType screen;
        IConfiguration.NotificationType notificationType = measure.getNotificationType();
        // NotificationType picks both the tracker state and the invite screen. EXIT_INVITE and
        // EXIT_SURVEY share one state and screen, and any other type, including null, falls back
        // to the in-session invite.
        if (notificationType == IConfiguration.NotificationType.CONTACT) {
            invited = new ContactInvitedState(measure);
            screen = measure.isEmailOnly() ? InviteStateType.CONTACT_EMAIL_ONLY_INTRO : InviteStateType.CONTACT_INTRO;
        } else if (notificationType == IConfiguration.NotificationType.EXIT_INVITE
                || notificationType == IConfiguration.NotificationType.EXIT_SURVEY) {
            invited = new ExitSurveyInvitedState(measure);
            screen = InviteStateType.EXIT_SURVEY_INTRO;
        } else {
            invited = new InvitedState(measure);
            screen = InviteStateType.IN_SESSION_INTRO;
        }
        // The state is switched and persisted before anything is shown, so the screen's or custom
        // UI's accept and decline calls reach the invited state rather than TRACKING.
        setTrackerState(invited);
        state.logInviteShown(measure.getLocalizedOrDefaultSurveyId(), new Date());
        EventLogger.logEvent(new SurveyEvent(Event.EventType.INVITE_SHOWN, measure));

        BaseInviteListener inviteListener = getInviteListener();
        // A custom listener takes over only its own invite type. Example: a
        // CustomInSessionInviteListener with a contact measure still gets the SDK invite screen.
        if (inviteListener instanceof CustomContactInviteListener
                && notificationType == IConfiguration.NotificationType.CONTACT) {
            ((CustomContactInviteListener) inviteListener).showInvite(getEligibleMeasureConfigurations(measure));
        } else if (inviteListener instanceof CustomExitSurveyInviteListener && screen == InviteStateType.EXIT_SURVEY_INTRO) {
            ((CustomExitSurveyInviteListener) inviteListener).showInvite(getEligibleMeasureConfigurations(measure));
        } else if (inviteListener instanceof CustomInSessionInviteListener && screen == InviteStateType.IN_SESSION_INTRO) {
            ((CustomInSessionInviteListener) inviteListener).showInvite(getEligibleMeasureConfigurations(measure));
        } else {
            launchInviteActivity(measure, screen);
        }
        // Runs whichever way the invite was shown, and right after it was requested, not once it
        // is visible.
        notifyListener(l -> l.onInvitePresented(getEligibleMeasureConfigurations(measure)));
    }

    /**
     * Hands an invite or survey event to the web SDK event handler (unified sampling); the trigger,
     * when given, says what started the invite or survey.
     */
    private void logWebSdkEvent(SdkEventType type, MeasureConfigurationInternal measure, EventTrigger trigger) {
        if (measure == null) {
            return;
        }
        MobSdkEvent event = new MobSdkEvent(type, measure.getLocalizedOrDefaultSurveyId());
        if (trigger != null) {
            event.setEventTrigger(trigger);
        }
        CoreContext.getInstance().getSdkEventHandler().logEvent(event);
    }

    /**
     * Reuses the last eligibility result when it is about this same measure. Otherwise it builds
     * and caches a one-element result. Example: after checkState chose B, a forced invite of X
     * gives the listener [X] with X chosen, and a later callback about B then gets [B] rather than
     * the original list.
     */
    private EligibleMeasureConfigurations getEligibleMeasureConfigurations(MeasureConfigurationInternal measure) {
        if (eligibleMeasureConfigurations == null || chosenMeasure != measure) {
            List<MeasureConfigurationInternal> measures = new ArrayList<>();
            if (measure != null) measures.add(measure);
            chosenMeasure = measure;
            eligibleMeasureConfigurations = new EligibleMeasureConfigurations(measures, measure);
        }
        return eligibleMeasureConfigurations;
    }

    private void notifyListener(Consumer<DefaultInviteListener> callback) {
        BaseInviteListener inviteListener = getInviteListener();
        if (inviteListener instanceof DefaultInviteListener) {
            // Listeners of any other BaseInviteListener type get no outcome callbacks.
            callback.accept((DefaultInviteListener) inviteListener);
        }
    }

    private void launchInviteActivity(MeasureConfigurationInternal measure, InviteStateType screen) {
        if (application == null) {
            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, "Invite not shown: no application");
            return;
        }
        IConfiguration current = getCurrentConfiguration();
        Intent intent = new Intent(application, InviteActivity.class);
        // Started from the application context, outside any activity, which Android allows only
        // with a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_MEASURE_CONFIG, measure);
        // The raw configuration JSON travels with the intent; the screen rebuilds it through
        // currentConfigurationFromJson, which overlays the current contact details.
        intent.putExtra(EXTRA_CONTEXT_CONFIG, current != null ? current.getRawJSON() : null);
        intent.putExtra(EXTRA_STATE_TYPE, screen);
        application.startActivity(intent);
    }

    /**
     * Unlike launchInviteActivity, a null measure is refused here, and SURVEY_REQUESTED is logged
     * only when the activity is actually started.
     */
    private void launchSurvey(MeasureConfigurationInternal measure) {
        if (application == null || measure == null) {
            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, "Survey not shown: no application or measure");
            return;
        }
        Class<?> activityClass = measure.getSurveyActivityClass();
        Intent intent = new Intent(application, activityClass != null ? activityClass : PredictiveSurveyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_MEASURE_CONFIG, measure);
        EventLogger.logEvent(new SurveyEvent(Event.EventType.SURVEY_REQUESTED, measure));
        application.startActivity(intent);
    }

    private MeasureConfigurationInternal getCurrentMeasure() {
        return trackerState instanceof MeasureTrackerState
                ? ((MeasureTrackerState) trackerState).getMeasureConfiguration() : null;
    }

    // User actions, passed to the tracker state

    public void acceptInvitation() {
        // These actions are sent to whatever the current state object is, and each state decides
        // the effect. An action that doesn't fit the state is left to the state to handle; the
        // state reports back through the measure-taking overloads further down.
        trackerState.onAccept(this);
    }

    public void declineInvitation() {
        trackerState.onDecline(this);
    }

    public void completeSurvey() {
        trackerState.onComplete(this);
    }

    public void abortSurvey() {
        trackerState.onAbort(this);
    }

    public void closeModalView() {
        trackerState.onClose(this);
    }

    /**
     * The app's own invite was accepted. For a contact invite, the contact details set through
     * setContactDetails (of the preferred contact type) are sent first; the custom listener hears
     * about missing or refused details.
     */
    public void customInviteAccepted() {
        EventLogger.logEvent(new Event(Event.EventType.CUSTOM_INVITE_ACCEPTED));
        BaseInviteListener inviteListener = getInviteListener();
        // Only a contact invite shown by the app's own contact listener sends details first. Every
        // other custom accept goes straight to the state, as the SDK screen's accept does.
        if (trackerState.getType() == TrackingStates.CONTACT_INVITED && inviteListener instanceof CustomContactInviteListener) {
            submitCustomContact((CustomContactInviteListener) inviteListener);
            return;
        }
        trackerState.onAccept(this);
    }

    private void submitCustomContact(final CustomContactInviteListener listener) {
        IConfiguration current = getCurrentConfiguration();
        // The details sent are those of the preferred type. If the preferred type has none, the
        // listener hears onContactMissing, even when details of another type exist.
        final ContactType contactType = current.getPreferredContactType();
        final String contact = current.getContactDetails(contactType);
        if (contact == null || contact.isEmpty()) {
            listener.onContactMissing();
            return;
        }
        if (exitSurveyServiceClient == null) {
            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, "Contact not sent: no exit survey service client");
            listener.onInviteCancelledWithNetworkError();
            return;
        }
        final MeasureConfigurationInternal measure = getCurrentMeasure();
        EventLogger.logEvent(new SurveyEvent(Event.EventType.CUSTOM_INVITE_ACCEPTED_WITH_CONTACT, measure));
        // The result arrives asynchronously, so the tracker stays CONTACT_INVITED until VALID
        // comes back. A retry after an error goes through the same state.
        exitSurveyServiceClient.initializeContactNotification(contact, contactType, "-1", this, measure,
                new Callback<ExitSurveyServiceClient.ValidationResult>() {
                    @Override
                    public void onComplete(ExitSurveyServiceClient.ValidationResult result) {
                        switch (result) {
                            case VALID:
                                // Accept comes before complete, so the state passes through
                                // acceptance before the survey is counted as completed: the
                                // listener hears the accept and then the completion.
                                acceptInvitation();
                                completeSurvey();
                                break;
                            case REQUIRED_FIELD:
                                listener.onContactMissing();
                                break;
                            case INVALID_ARGUMENT_SUPPLIED:
                                listener.onContactFormatError();
                                break;
                            case SERVER_ERROR:
                                listener.onInviteCancelledWithNetworkError();
                                break;
                            default:
                                listener.onContactClientError();
                                break;
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // A transport failure is reported like a server error; the tracker state
                        // does not change.
                        listener.onInviteCancelledWithNetworkError();
                    }
                });
    }

    /**
     * A contact submission failed for want of a network: the invite screen shows an alert and the
     * listener is told.
     */
    public void onNetworkDisconnected(AbstractInviteActivityDelegate delegate, SubmitFailureKind kind, MeasureConfigurationInternal measure) {
        Logging.log(Logging.LogLevel.WARN, LogTags.TRIGGER_CODE, "Network unavailable while " + kind);
        EventLogger.logEvent(new SurveyEvent(Event.EventType.SURVEY_FAILED_TO_SUBMIT, measure).addProperty(Event.KEY_REASON, Event.REASON_NO_NETWORK));
        // A dialog needs a live activity window, so with no delegate, one that is finishing, or no
        // strings provider, only the event and the listener call happen.
        if (delegate != null && stringsProvider != null && !delegate.isFinishing()) {
            new AlertDialog.Builder(delegate)
                    .setTitle(stringsProvider.getSurveyRequestNotSentTitle())
                    .setMessage(stringsProvider.getSurveyRequestNotSentMessage())
                    .setPositiveButton(stringsProvider.getAlertButtonText(), null)
                    .show();
        }
        notifyListener(l -> l.onInviteCancelledWithNetworkError(getEligibleMeasureConfigurations(measure)));
    }

    /**
     * The survey page of the measure loaded. After a fired invite notification, this is the survey
     * it opened, and the notification is done with: a later exit invite gets its own.
     */
    public void onSurveyShown(MeasureConfigurationInternal measure) {
        // Once a notification has fired, the next survey shown is taken to be the one it opened.
        // The state handles that before the notification is cancelled, and cancelling lets
        // sendLocalInviteNotification schedule again for a later exit invite.
        if (notificationService != null && notificationService.hasNotificationFired()) {
            trackerState.onPendingNotification(this);
            notificationService.cancelNotification();
        }
        if (state != null && measure != null) {
            state.logSurveyShown(measure.getLocalizedOrDefaultSurveyId(), new Date());
        }
        EventLogger.logEvent(new SurveyEvent(Event.EventType.INVITE_PAGE_SHOWN, measure));
        logWebSdkEvent(SdkEventType.SurveyShown, measure, null);
        notifyListener(l -> l.onSurveyPresented(getEligibleMeasureConfigurations(measure)));
    }

    /**
     * The survey page reported its submission; the survey screen closes and completes afterwards.
     */
    public void onSurveyCompleted(MeasureConfigurationInternal measure) {
        Logging.log(Logging.LogLevel.INFO, LogTags.TRIGGER_CODE, "Survey submitted: " + (measure != null ? measure.getName() : null));
    }

    // Pending invites and notifications

    /**
     * Cancels an accepted exit invite whose notification is pending.
     */
    public void cancelPendingInvites() {
        // The type is read before the state handles the cancel, because that call may replace the
        // state; the event is logged only if an accepted exit invite was actually pending.
        boolean pending = trackerState.getType() == TrackingStates.EXIT_INVITE_ACCEPTED;
        trackerState.onPendingCancelled(this);
        // The notification is cancelled in every state, not only while an exit invite is pending.
        if (notificationService != null) {
            notificationService.cancelNotification();
        }
        if (pending) {
            EventLogger.logEvent(new Event(Event.EventType.PENDING_INVITE_CANCELLED));
        }
    }

    public void refreshPendingInvites() {
        trackerState.onRefresh(this);
    }

    /**
     * The app went to the background: a pending exit invite sends its notification.
     */
    @Override
    public void sessionEnded() {
        // Each state decides what leaving means. Only the accepted exit state is meant to turn it
        // into a scheduled notification, through sendLocalInviteNotification.
        trackerState.onPendingNotificationSent(this);
    }

    /**
     * The app came to the front: counts a launch. An exit notification not posted yet is cancelled,
     * the invite staying accepted: it is scheduled again when the app is left.
     */
    @Override
    public void sessionStarted() {
        if (state != null) {
            // Because every session start counts, launchCount counts returns to the foreground,
            // not process starts.
            state.recordLaunch();
        }
        // Only a scheduled notification that has not fired is cancelled. One already fired stays,
        // so its tap can still open the survey.
        if (notificationService != null && notificationService.getScheduledMeasure() != null
                && !notificationService.hasNotificationFired()) {
            notificationService.cancelNotification();
        }
    }

    // Requests by name

    /**
     * Shows the invite of the measure with that name, skipping criteria and sampling.
     */
    public void triggerInvitation(String name) {
        MeasureConfigurationInternal measure = findMeasure(name);
        if (measure == null) {
            EventLogger.logEvent(new Event(Event.EventType.INVITE_MEASURE_NOT_FOUND).addProperty(Event.KEY_REASON, name));
            Logging.log(Logging.LogLevel.WARN, LogTags.TRIGGER_CODE, "No measure named " + name);
            return;
        }
        EventLogger.logEvent(new SurveyEvent(Event.EventType.FORCE_SHOW_INVITE, measure));
        logWebSdkEvent(SdkEventType.InviteShown, measure, EventTrigger.ManualShowInvite);
        // No state or orientation check: the invite is shown even over a pending or showing one,
        // and presentInvite replaces the current tracker state.
        presentInvite(measure);
    }

    /**
     * Opens the survey of the measure with that name, with no invite.
     */
    public void triggerSurveyForName(String name) {
        MeasureConfigurationInternal measure = findMeasure(name);
        if (measure == null) {
            EventLogger.logEvent(new Event(Event.EventType.INVITE_MEASURE_NOT_FOUND).addProperty(Event.KEY_REASON, name));
            Logging.log(Logging.LogLevel.WARN, LogTags.TRIGGER_CODE, "No measure named " + name);
            return;
        }
        EventLogger.logEvent(new SurveyEvent(Event.EventType.FORCE_SHOW_SURVEY, measure));
        // The state is set before the activity starts, so the survey screen's complete and abort
        // reach SurveyDisplayedState even if the start fails below.
        setTrackerState(new SurveyDisplayedState(measure));
        launchSurvey(measure);
    }

    /**
     * The Predictive measure or Survey Management survey with that name, measures first.
     */
    private MeasureConfigurationInternal findMeasure(String name) {
        IConfiguration current = getCurrentConfiguration();
        if (current == null || name == null) {
            return null;
        }
        List<MeasureConfigurationInternal> measures = new ArrayList<>();
        if (current.getMeasureConfigs() != null) {
            measures.addAll(current.getMeasureConfigs());
        }
        // Predictive measures are added first, so when a measure and a Survey Management survey
        // share a name, the measure is returned.
        measures.addAll(current.getSurveyManagementSurveys());
        for (MeasureConfigurationInternal measure : measures) {
            if (name.equals(measure.getName())) {
                return measure;
            }
        }
        return null;
    }

    // The story engine's presentations; its own tracker state handles the answers.

    public void launchREInvitation(MeasureConfigurationInternal measure) {
        // The tracker state is not changed here. The story engine's own state gets the answers,
        // and the DID event is published right after the activity is requested, not once it is
        // visible.
        EventLogger.logEvent(new SurveyEvent(Event.EventType.INVITE_SHOWN, measure));
        EventPublisher.getShared().publish(PresentationEvent.getWILL_SHOW_INVITE());
        launchInviteActivity(measure, InviteStateType.IN_SESSION_INTRO);
        EventPublisher.getShared().publish(PresentationEvent.getDID_SHOW_INVITE());
    }

    public void launchRESurvey(MeasureConfigurationInternal measure) {
        EventPublisher.getShared().publish(PresentationEvent.willShowSurvey(measure));
        launchSurvey(measure);
        EventPublisher.getShared().publish(PresentationEvent.didShowSurvey(measure));
    }

    /**
     * The story's modal view is the invite screen's thank-you page.
     */
    public void launchREModalView() {
        EventPublisher.getShared().publish(PresentationEvent.getWILL_SHOW());
        // There is no measure, so the screen opens with a null measure extra and starts directly
        // on its thank-you page.
        launchInviteActivity(null, InviteStateType.THANK_YOU);
        EventPublisher.getShared().publish(PresentationEvent.getDID_SHOW());
    }

    public void launchREContactInvitation(MeasureConfigurationInternal measure) {
        EventLogger.logEvent(new SurveyEvent(Event.EventType.INVITE_SHOWN, measure));
        EventPublisher.getShared().publish(PresentationEvent.willShowContactInvite(measure));
        // The story variants of the contact screens are separate state types from the
        // criteria-driven ones used by presentInvite.
        launchInviteActivity(measure, measure.isEmailOnly()
                ? InviteStateType.RE_CONTACT_EMAIL_ONLY_INTRO : InviteStateType.RE_CONTACT_INTRO);
        EventPublisher.getShared().publish(PresentationEvent.didShowContactInvite(measure));
    }

    // ITrackerStateContext

    /**
     * Records the acceptance and tells the listener; an in-session measure's survey opens. A
     * story's invite opens none: its survey comes from the story's showSurvey step.
     */
    @Override
    public void acceptInvitation(MeasureConfigurationInternal measure) {
        EventLogger.logEvent(new SurveyEvent(Event.EventType.INVITE_ACCEPTED, measure));
        logWebSdkEvent(SdkEventType.InviteAccepted, measure, null);
        if (state != null) state.setInviteAcceptedDate(new Date());
        // The listener hears the accept before any survey activity is started.
        notifyListener(l -> l.onInviteCompleteWithAccept(getEligibleMeasureConfigurations(measure)));
        // Only an in-session invite opens its survey here. Contact and exit invites have their
        // surveys opened later, by the completion flow or by the notification's tap.
        if (measure != null && !(measure instanceof StorySurveyConfiguration)
                && measure.getNotificationType() == IConfiguration.NotificationType.IN_SESSION) {
            launchSurvey(measure);
        }
    }

    @Override
    public void declineInvitation(MeasureConfigurationInternal measure) {
        EventLogger.logEvent(new SurveyEvent(Event.EventType.INVITE_DECLINED, measure));
        logWebSdkEvent(SdkEventType.InviteDeclined, measure, null);
        notifyListener(l -> l.onInviteCompleteWithDecline(getEligibleMeasureConfigurations(measure)));
    }

    @Override
    public void completeSurvey(MeasureConfigurationInternal measure) {
        EventLogger.logEvent(new SurveyEvent(Event.EventType.SURVEY_CLOSED, measure));
        logWebSdkEvent(SdkEventType.SurveyCompleted, measure, null);
        // Story surveys also report their outcome to the story engine, which waits for it to
        // continue the story.
        if (measure instanceof StorySurveyConfiguration) {
            EventPublisher.getShared().publish(PresentationEvent.didCompleteSurvey(measure));
        }
        notifyListener(l -> l.onSurveyCompleted(getEligibleMeasureConfigurations(measure)));
    }

    @Override
    public void abortSurvey(MeasureConfigurationInternal measure) {
        EventLogger.logEvent(new SurveyEvent(Event.EventType.SURVEY_ABANDONED, measure).addProperty(Event.KEY_REASON, Event.REASON_USER_ABORTED));
        logWebSdkEvent(SdkEventType.SurveyAbandoned, measure, null);
        if (measure instanceof StorySurveyConfiguration) {
            EventPublisher.getShared().publish(PresentationEvent.didDeclineSurvey(measure));
        }
        notifyListener(l -> l.onSurveyCancelledByUser(getEligibleMeasureConfigurations(measure)));
    }

    @Override
    public void setDeclineDate(Date date) {
        if (state != null) state.setDeclineDate(date);
    }

    @Override
    public void setExitNotificationDate(Date date) {
        if (state != null) state.setExitNotificationDate(date);
    }

    @Override
    public void sendLocalInviteNotification(MeasureConfigurationInternal measure) {
        if (notificationService == null) {
            Logging.log(Logging.LogLevel.ERROR, LogTags.LOCAL_NOTIFICATION, "Notification not sent: no notification service");
            return;
        }
        // At most one notification is outstanding. Once one has fired, later requests are ignored
        // until onSurveyShown or cancelPendingInvites cancels it.
        if (notificationService.hasNotificationFired()) {
            return;
        }
        notificationService.scheduleNotification(measure);
    }

    @Override
    public void refreshPendingIntents(TrackerState trackerState) {
        // The state argument is not used; whatever the notification service has scheduled is
        // refreshed.
        EventLogger.logEvent(new Event(Event.EventType.REFRESH_PENDING_INVITE));
        if (notificationService != null) {
            notificationService.refreshNotification();
        }
    }
}
