/*
 * Handles input on the in-session invite screen, whose StandardInviteView is built the first time
 * it is requested and then reused. Accepting records the acceptance through the shared flow
 * context and then ends the whole flow. Back, the X button and the second button all call
 * closeFlow.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.AbstractInviteBaseView;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.StandardInviteView;

public class InSessionIntroState extends InviteState {
    
    public InSessionIntroState(InviteStateContext inviteFlow) {
        super(inviteFlow);
    }

    @Override
    public void handleBack(AbstractInviteActivityDelegate activity) {
        closeFlow();
    }

    @Override
    public void handleButton(AbstractInviteActivityDelegate activity, int buttonIndex) {
        switch (buttonIndex) {
            // Index 0 accepts. acceptInvite has to run before dismissInvite, because dismissInvite
            // finishes the activity. Any index other than 0 or 1 does nothing.
            case 0:
                inviteFlow.acceptInvite();
                // finish entire flow
                inviteFlow.dismissInvite();
                break;
            
            case 1:
                closeFlow();
                break;
        }
    }

    @Override
    public void handleButtonX(AbstractInviteActivityDelegate activity) {
        closeFlow();
    }
    
    @Override
    public AbstractInviteBaseView getView(AbstractInviteActivityDelegate activity) {
        if (view == null) {
            view = new StandardInviteView(activity);
        }
        return view;
    }
}
