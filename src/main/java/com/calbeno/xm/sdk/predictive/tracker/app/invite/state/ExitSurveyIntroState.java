/*
 * Decides what each user action on the exit survey intro does and builds that screen's view. Every
 * handler receives the hosting delegate, but only getView uses it; the choices act solely through
 * inviteFlow or closeFlow.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.AbstractInviteBaseView;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.ExitSurveyInviteView;

/**
 * First screen of an exit survey invite. Button 0 accepts and shows the thank-you screen; back, X
 * and button 1 all decline and dismiss.
 */
public class ExitSurveyIntroState extends InviteState {
    public ExitSurveyIntroState(InviteStateContext inviteFlow) {
        super(inviteFlow);
    }

    @Override
    public void handleButton(AbstractInviteActivityDelegate delegate, int buttonIndex) {
        // Indexes other than 0 and 1 are ignored.
        switch (buttonIndex) {
            case 0:
                // Acceptance is recorded through the state machine before THANK_YOU is entered
                // again.
                inviteFlow.acceptInvite();
                inviteFlow.transitionTo(InviteStateType.THANK_YOU);
                break;
            case 1:
                closeFlow();
                break;
        }
    }

    @Override
    public void handleBack(AbstractInviteActivityDelegate delegate) {
        // Back, X and button 1 share closeFlow, so they decline identically.
        closeFlow();
    }

    @Override
    public void handleButtonX(AbstractInviteActivityDelegate delegate) {
        closeFlow();
    }

    @Override
    public AbstractInviteBaseView getView(AbstractInviteActivityDelegate delegate) {
        // Built on the first call and reused, so a delegate passed later doesn't rebuild it.
        if (view == null) {
            view = new ExitSurveyInviteView(delegate);
        }
        return view;
    }
}
