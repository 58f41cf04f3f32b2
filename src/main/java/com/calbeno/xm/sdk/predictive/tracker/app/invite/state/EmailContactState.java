/*
 * Email version of the contact details state. It supplies an EmailContactDetailsView, built on
 * first request and kept by the state, along with the two email-specific error messages. Both
 * error methods set the message on the view and log an INVALID_CONTACT_ENTERED event tagged with
 * fs_mode "email". fs_reason is either "Invalid format" or "Empty field".
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.AbstractContactDetailsBaseView;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.AbstractInviteBaseView;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.EmailContactDetailsView;

public class EmailContactState extends AbstractContactState {
    public EmailContactState(InviteStateContext inviteFlow) {
        super(inviteFlow);
    }

    @Override
    public AbstractInviteBaseView getView(AbstractInviteActivityDelegate delegate) {
        // Built once and reused, so later getView calls from submitContact and the error methods
        // reach the same view the user typed into.
        if (view == null) {
            view = new EmailContactDetailsView(delegate);
        }

        return view;
    }

    @Override
    protected void showInvalidFormatError(AbstractInviteActivityDelegate delegate) {
        Event e;
        final AbstractContactDetailsBaseView view = (AbstractContactDetailsBaseView) getView(delegate);
        // The message comes from the stringsProvider taken from TrackingContext when this state
        // was constructed.
        view.setError(stringsProvider.getInvalidEmailFormatMessage());

        e = new Event(Event.EventType.INVALID_CONTACT_ENTERED);
        e.addProperty("fs_reason", "Invalid format");

        e.addProperty("fs_mode", "email");
        EventLogger.logEvent(e);
    }


    @Override
    protected void showEmptyFieldError(AbstractInviteActivityDelegate delegate) {
        Event inputErrorEvent;
        final AbstractContactDetailsBaseView view = (AbstractContactDetailsBaseView) getView(delegate);

        // Reached when the service answers REQUIRED_FIELD for the submitted email.
        view.setError(stringsProvider.getEmptyEmailMessage());
        inputErrorEvent = new Event(Event.EventType.INVALID_CONTACT_ENTERED);
        inputErrorEvent.addProperty("fs_reason", "Empty field");

        inputErrorEvent.addProperty("fs_mode", "email");
        EventLogger.logEvent(inputErrorEvent);

    }
}
