/*
 * Re-contact intro that reuses ContactInfoChoiceState. It only swaps the email and text entry
 * state types for their re-contact versions.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

public class ReContactIntroState extends ContactInfoChoiceState {
    public ReContactIntroState(InviteStateContext inviteState) {
        super(inviteState);
    }
    
    @Override
    public InviteStateType getEmailInfoState() {
        return InviteStateType.RE_CONTACT_INFO_EMAIL;
    }
    
    @Override
    protected InviteStateType getTextInfoState() {
        return InviteStateType.RE_CONTACT_INFO_TEXT;
    }
}
