/*
 * Final invite screen, reached when a contact is accepted. Back, the close control and button 0
 * all just close the modal through the state machine, with no decline. Other button indices are
 * ignored. The ThankYouInviteView is created on first request and reused.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.AbstractInviteBaseView;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.ThankYouInviteView;

public class ThankYouState extends InviteState {
    
    public ThankYouState(InviteStateContext inviteFlow) {
        super(inviteFlow);
    }

    @Override
    public void handleBack(AbstractInviteActivityDelegate activity) {
        inviteFlow.closeModal();
    }

    @Override
    public void handleButton(AbstractInviteActivityDelegate activity, int buttonIndex) {
        // Only index 0 acts here; any other index leaves the screen open.
        switch (buttonIndex) {
            case 0:
                inviteFlow.closeModal();
                break;
        }
    }

    @Override
    public void handleButtonX(AbstractInviteActivityDelegate activity) {
        inviteFlow.closeModal();
    }
    
    @Override
    public AbstractInviteBaseView getView(AbstractInviteActivityDelegate activity) {
        if (view == null) {
            view = new ThankYouInviteView(activity);
        }
        return view;
    }
}
