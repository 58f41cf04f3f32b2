package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

/**
 * Re-contact choice screen. Both the email and text choices lead to the re-contact entry screens.
 */
public class ReContactIntroState extends ContactInfoChoiceState {
    public ReContactIntroState(InviteStateContext inviteState) {
        super(inviteState);
    }
    
    @Override
    public InviteState2 getEmailInfoState() {
        return InviteState2.RE_CONTACT_INFO_EMAIL;
    }
    
    @Override
    protected InviteState2 getTextInfoState() {
        return InviteState2.RE_CONTACT_INFO_TEXT;
    }
}
