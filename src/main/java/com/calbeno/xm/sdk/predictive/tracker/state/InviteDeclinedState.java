/*
 * A terminal tracker state that carries no measure. It handles no actions, because it overrides
 * none of TrackerState's empty handlers.
 */
package com.calbeno.xm.sdk.predictive.tracker.state;

import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;

/**
 * The user declined an invite or aborted its survey: no further invite is presented until the
 * state is reset.
 */
public class InviteDeclinedState extends TrackerState {
    @Override
    public TrackingStates getType() {
        return TrackingStates.INVITE_DECLINED;
    }
}
