/*
 * Intro screen for email-only measures, which the contact states' handleBack returns to when the
 * measure is email-only. It keeps its parent's email target, back handling and close handling, but
 * offers one contact choice instead of two, in an EmailContactInviteView.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.AbstractInviteBaseView;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.EmailContactInviteView;

public class EmailOnlyIntroState extends ContactInfoChoiceState {
    public EmailOnlyIntroState(InviteStateContext inviteFlow) {
        super(inviteFlow);
    }

    @Override
    public void handleButton(AbstractInviteActivityDelegate delegate, int buttonIndex) {
        // Button 0 goes straight to the email details state and logs the email selection. Button 1
        // declines and dismisses through closeFlow, and other indices are ignored.
        switch (buttonIndex) {
            case 0:
                inviteFlow.transitionTo(getEmailInfoState());
                Event e = new Event(Event.EventType.CONTACT_TYPE_SELECTED);
                e.addProperty("fs_mode", "email");

                EventLogger.logEvent(e);

                break;
            case 1:
                closeFlow();
                break;
        }
    }

    @Override
    public AbstractInviteBaseView getView(AbstractInviteActivityDelegate delegate) {
        if (view == null) {
            view = new EmailContactInviteView(delegate);
        }

        return view;
    }
}
