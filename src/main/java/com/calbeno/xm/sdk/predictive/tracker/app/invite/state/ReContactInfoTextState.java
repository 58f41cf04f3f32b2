/*
 * Re-contact text entry screen. It reuses PhoneContactState but points its intro and email-only
 * intro lookups at the re-contact state types.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

import com.calbeno.xm.sdk.common.events.EventPublisherImpl;
import com.calbeno.xm.sdk.common.events.LifecycleEvent;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;

public class ReContactInfoTextState extends PhoneContactState {
    public ReContactInfoTextState(InviteStateContext inviteState) {
        super(inviteState);
    }
    
    @Override
    protected InviteStateType getIntroState() {
        return InviteStateType.RE_CONTACT_INTRO;
    }

    @Override
    protected InviteStateType getEmailOnlyIntroState() {
        return InviteStateType.RE_CONTACT_EMAIL_ONLY_INTRO;
    }
    
    /**
     * Publishes the accept event, records acceptance and survey completion with TrackingContext,
     * and then closes the screen. The closing comes last because dismissInvite finishes the
     * activity.
     */
    @Override
    protected void completeInvite() {
        new EventPublisherImpl().publishEvent(new LifecycleEvent(LifecycleEvent.EventType.INVITE_ACCEPTED));

        TrackingContext.getInstance().acceptInvitation();

        TrackingContext.getInstance().completeSurvey();
        
        inviteFlow.dismissInvite();
    }
}
