/*
 * Lets the user choose how to be contacted. Button 0 moves to the text-message details state and
 * button 1 to the email details state, and each logs a CONTACT_TYPE_SELECTED event with the chosen
 * mode. Back and the close control both decline and dismiss the invite. The ContactInviteView is
 * created on first request and reused.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.AbstractInviteBaseView;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.ContactInviteView;

public class ContactInfoChoiceState extends InviteState {
    public ContactInfoChoiceState(InviteStateContext inviteFlow) {
        super(inviteFlow);
    }

    @Override
    public void handleButton(AbstractInviteActivityDelegate delegate, int buttonIndex) {
        switch (buttonIndex) {
            case 0:
                // The transition runs before the event is logged. The mode "text" matches the
                // fs_mode used by PhoneContactState's error events.
                inviteFlow.transitionTo(getTextInfoState());
                Event e = new Event(Event.EventType.CONTACT_TYPE_SELECTED);
                e.addProperty("fs_mode", "text");

                EventLogger.logEvent(e);
                break;
            case 1:
                inviteFlow.transitionTo(getEmailInfoState());
                Event f = new Event(Event.EventType.CONTACT_TYPE_SELECTED);
                f.addProperty("fs_mode", "email");

                EventLogger.logEvent(f);
                break;
        }
    }

    /**
     * Overridable so a subclass can point the email choice at another details state;
     * EmailOnlyIntroState uses it as is.
     */
    protected InviteStateType getEmailInfoState() {
        return InviteStateType.CONTACT_INFO_EMAIL;
    }

    /**
     * Overridable target for the text-message choice, used by button index 0.
     */
    protected InviteStateType getTextInfoState() {
        return InviteStateType.CONTACT_INFO_TEXT;
    }

    @Override
    public void handleBack(AbstractInviteActivityDelegate delegate) {
        // Back has no earlier screen here, so it does exactly what the close control does.
        handleButtonX(delegate);
    }

    @Override
    public void handleButtonX(AbstractInviteActivityDelegate delegate) {
        inviteFlow.declineInvite();
        inviteFlow.dismissInvite();
    }

    @Override
    public AbstractInviteBaseView getView(AbstractInviteActivityDelegate delegate) {
        if (view == null) {
            view = new ContactInviteView(delegate);
        }

        return view;
    }
}
