/*
 * Lists what an invite state may ask of the flow that owns it: report an accept or decline, close
 * the screen, read configuration, re-render, or move to another state type.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;

public interface InviteStateContext {
    void acceptInvite();
    void dismissInvite();
    void closeModal();
    MeasureConfigurationInternal getMeasureConfiguration();
    void declineInvite();
    InviteState getState();
    void transitionTo(InviteStateType type);
    void refresh(int orientation);
}
