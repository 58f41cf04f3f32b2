/*
 * Re-contact version of the email-only intro. It reuses that screen and only changes the
 * email-details state type to the re-contact email entry.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

public class ReContactEmailOnlyState extends EmailOnlyIntroState {
    public ReContactEmailOnlyState(InviteStateContext inviteState) {
        super(inviteState);
    }
    
    @Override
    public InviteStateType getEmailInfoState() {
        return InviteStateType.RE_CONTACT_INFO_EMAIL;
    }
}
