/*
 * Base for every invite screen state. It holds the state machine, a view that subclasses build on
 * demand, and the strings provider. Subclasses implement button, back and close handling plus
 * getView. destroyView and resumeView pass lifecycle calls to the view through getView.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

import com.calbeno.xm.sdk.common.utils.valuesProvider.ValuesProvider;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.AbstractInviteBaseView;

/**
 * Base class for invite state
 */
public abstract class InviteState {
    /**
     * State machine that holds this state
     */
    protected InviteStateContext inviteFlow;

    protected AbstractInviteBaseView view;

    /**
     * Read from the TrackingContext singleton when the state object is constructed, so a state
     * keeps the provider current at that moment.
     */
    protected ValuesProvider stringsProvider = TrackingContext.getInstance().getStringsProvider();

    public InviteState(InviteStateContext inviteFlow) {
        super();
        this.inviteFlow = inviteFlow;
    }

    public abstract void handleButton(AbstractInviteActivityDelegate delegate, int buttonIndex);

    public abstract void handleBack(AbstractInviteActivityDelegate delegate);

    public abstract void handleButtonX(AbstractInviteActivityDelegate delegate);

    /**
     * Declines before dismissing. The contact states and the email-only intro end the flow through
     * this method.
     */
    protected void closeFlow() {
        inviteFlow.declineInvite();
        inviteFlow.dismissInvite();
    }

    /**
     * Goes through getView, which in the subclasses shown builds the view when none exists yet.
     */
    public void destroyView(AbstractInviteActivityDelegate delegate) {
        getView(delegate).onDestroy();
    }

    public void resumeView(AbstractInviteActivityDelegate delegate) {
        getView(delegate).onPostResume();
    }

    public abstract AbstractInviteBaseView getView(AbstractInviteActivityDelegate delegate);
}
