/*
 * The idle tracker state. It overrides no handler, so every action is ignored until a new state is
 * set.
 */
package com.calbeno.xm.sdk.predictive.tracker.state;

import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;

/**
 * Nothing is shown or pending: criteria are counted and eligibility checks may present an invite.
 */
public class TrackingState extends TrackerState {
    @Override
    public TrackingStates getType() {
        return TrackingStates.TRACKING;
    }
}
