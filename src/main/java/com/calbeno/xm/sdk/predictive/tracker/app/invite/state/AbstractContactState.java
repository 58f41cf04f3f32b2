/*
 * Shared behaviour for the invite states that collect a contact detail: submitting it, going back,
 * closing, and turning the service's validation answer into UI feedback. A submit first checks
 * network availability, then runs ResolvabilityCheck on a new thread, which posts its outcome to
 * the UI thread. initializeContact sends the entered contact through the exit survey service
 * client. Its callback chooses between completing the invite, a subclass-specific field error, a
 * coded submission error and a network error. Subclasses supply the view and the two field-error
 * messages.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

import android.content.Context;
import android.net.ConnectivityManager;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.events.EventPublisherImpl;
import com.calbeno.xm.sdk.common.events.LifecycleEvent;
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.AbstractContactDetailsBaseView;
import com.calbeno.xm.sdk.predictive.tracker.service.Callback;
import com.calbeno.xm.sdk.predictive.tracker.service.ExitSurveyServiceClient;

/**
 * Generic contact state
 */
public abstract class AbstractContactState extends InviteState {
    /**
     * Called when the service reports REQUIRED_FIELD. Subclasses set their own empty-field message
     * on the view and log an event.
     */
    protected abstract void showEmptyFieldError(final AbstractInviteActivityDelegate delegate);

    /**
     * Called when the service reports INVALID_ARGUMENT_SUPPLIED. Subclasses show a format message
     * for their contact type.
     */
    protected abstract void showInvalidFormatError(final AbstractInviteActivityDelegate delegate);

    public AbstractContactState(InviteStateContext inviteFlow) {
        super(inviteFlow);
    }

    @Override
    public void handleButton(final AbstractInviteActivityDelegate delegate, int buttonIndex) {
        // Index 0 submits unless the form reports a submission in progress, so a second tap does
        // not start a second check. Index 1 declines and dismisses the invite, and other indices
        // are ignored.
        switch (buttonIndex) {
            case 0:
                final AbstractContactDetailsBaseView view = (AbstractContactDetailsBaseView) getView(delegate);
                if (!view.getIsFormSubmittingInProgress())
                    submitContact(delegate);
                break;
            case 1:
                closeFlow();
                break;
        }
    }

    /**
     * Target of handleBack when the measure is not email-only. It is overridable so a subclass can
     * return to another intro.
     */
    protected InviteStateType getIntroState() {
        return InviteStateType.CONTACT_INTRO;
    }

    /**
     * Target of handleBack when the measure configuration is email-only.
     */
    protected InviteStateType getEmailOnlyIntroState() {
        return InviteStateType.CONTACT_EMAIL_ONLY_INTRO;
    }

    /**
     * Runs on a VALID result: it publishes INVITE_ACCEPTED, records acceptance and survey
     * completion on TrackingContext, then moves to THANK_YOU.
     */
    protected void completeInvite() {
        // publish the INVITE_ACCEPTED lifecycle event
        new EventPublisherImpl().publishEvent(new LifecycleEvent(LifecycleEvent.EventType.INVITE_ACCEPTED));
        TrackingContext.getInstance().acceptInvitation();

        TrackingContext.getInstance().completeSurvey();
        inviteFlow.transitionTo(InviteStateType.THANK_YOU);
    }

    protected void submitContact(final AbstractInviteActivityDelegate delegate) {
        final AbstractContactDetailsBaseView view = (AbstractContactDetailsBaseView) getView(delegate);
        // Clears any earlier error and shows the view's progress dialog. The network-error path
        // and the initializeContact callback both dismiss it again and re-enable the form.
        view.setError(null);
        view.showProgressDialog();

        ConnectivityManager connectivityManager = (ConnectivityManager) delegate.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only a non-null, available active network starts the background ResolvabilityCheck.
        // Otherwise the SENDING_DETAILS network error is shown at once on the calling thread.
        if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable()) {
            new Thread(new ResolvabilityCheck(this, delegate)).start();
        } else {
            showNetworkError(delegate, TrackingContext.SubmitFailureKind.SENDING_DETAILS);
        }
    }

    @Override
    public void handleBack(AbstractInviteActivityDelegate delegate) {
        // Back returns to an intro instead of closing. Email-only measures go to the email-only
        // intro; all others, including a null measure configuration, go to the regular intro.
        MeasureConfigurationInternal measureConfig = inviteFlow.getMeasureConfiguration();

        if (measureConfig != null && measureConfig.isEmailOnly()) {
            inviteFlow.transitionTo(getEmailOnlyIntroState());
        } else {
            inviteFlow.transitionTo(getIntroState());
        }
    }

    /**
     * The close control always declines and dismisses, the same as button index 1.
     */
    @Override
    public void handleButtonX(AbstractInviteActivityDelegate delegate) {
        closeFlow();
    }

    /**
     * Used for offline submits, SERVER_ERROR results and callback failures. It stops the progress
     * dialog, lets TrackingContext react to the given failure kind, and re-enables the form for a
     * retry.
     */
    private void showNetworkError(final AbstractInviteActivityDelegate delegate, final TrackingContext.SubmitFailureKind kind) {
        Logging.log(Logging.LogLevel.WARN, LogTags.TRIGGER_CODE, "Network connection unavailable; cannot proceed with survey");

        final AbstractContactDetailsBaseView view = (AbstractContactDetailsBaseView) getView(delegate);

        // Give feedback and re-enable the form
        view.dismissProgressDialog();
        TrackingContext.getInstance().onNetworkDisconnected(delegate, kind, inviteFlow.getMeasureConfiguration());
        view.setEnabled(true);
    }

    /**
     * The code appears in the on-screen message and in fs_reason; a code of 42, for example, gives
     * "Error code: 42". The caller has already dismissed the dialog and re-enabled the form.
     */
    protected void showSubmissionError(final AbstractInviteActivityDelegate delegate, final int errorCode) {
        final AbstractContactDetailsBaseView view = (AbstractContactDetailsBaseView) getView(delegate);
        view.setError("There was an error submitting your contact details (" + errorCode + "). Please try again.");

        Event e = new Event(Event.EventType.CONTACT_CLIENT_ERROR);
        e.addProperty("fs_reason", "Error code: " + errorCode);

        EventLogger.logEvent(e);
    }

    /**
     * Final, so subclasses cannot change the request. It sends the view's contact text, type and
     * country code, with the tracking context and measure configuration, to the exit survey
     * service.
     */
    final void initializeContact(final AbstractInviteActivityDelegate delegate) {
        TrackingContext trackingContext = TrackingContext.getInstance();
        ExitSurveyServiceClient client = trackingContext.getExitSurveyServiceClient();

        final AbstractContactDetailsBaseView view = (AbstractContactDetailsBaseView) getView(delegate);

        client.initializeContactNotification(view.getContactText(), view.getContactType(), view.getCountryCode(), trackingContext, inviteFlow.getMeasureConfiguration(), new Callback<ExitSurveyServiceClient.ValidationResult>() {
            @Override
            public void onComplete(final ExitSurveyServiceClient.ValidationResult result) {
                // dismiss the progress dialog and enable the form:
                view.dismissProgressDialog();
                // The dialog is dismissed and the form re-enabled before the switch, so every
                // result, VALID included, leaves the form usable.
                view.setEnabled(true);

                Logging.log(Logging.LogLevel.INFO, LogTags.TRIGGER_CODE, String.format("Result = {%s}", result));

                Logging.log(Logging.LogLevel.DEBUG, LogTags.TRIGGER_CODE, result.name());
                // Only VALID completes the invite. Field errors go to the subclass, the listed
                // client errors show their code, SERVER_ERROR is handled as a network problem, and
                // any other value is ignored.
                switch (result) {
                    case VALID:
                        completeInvite();
                        break;
                    case REQUIRED_FIELD:
                        showEmptyFieldError(delegate);
                        break;
                    case INVALID_ARGUMENT_SUPPLIED:
                        showInvalidFormatError(delegate);
                        break;
                    case USER_ALREADY_EXISTS:
                    case CAMPAIGN_DOES_NOT_EXIST:
                    case INVALID_PROJECT_EXCEPTION:
                    case INVALID_CAMPAIGN:
                    case CANNOT_PROVIDE_EMAIL_AND_MOBILE:
                    case EXCEEDS_MAXIMUM_LENGTH:
                    case REPLAY_DATA_INVALID:
                    case SMS_NOT_LICENSED:
                    case UNKNOWN_CLIENT_ERROR:
                        showSubmissionError(delegate, result.getCode());
                        break;
                    case SERVER_ERROR:
                        showNetworkError(delegate, TrackingContext.SubmitFailureKind.SENDING_DETAILS);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A transport failure is reported the same way as a SERVER_ERROR result.
                showNetworkError(delegate, TrackingContext.SubmitFailureKind.SENDING_DETAILS);
            }

        });
    }
}
