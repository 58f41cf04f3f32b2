/*
 * The base of the state pattern that TrackingContext uses. Each handler is empty by default, so an
 * unexpected action leaves the state unchanged. getType is the only method every state must
 * provide, and it is what gets persisted.
 */
package com.calbeno.xm.sdk.predictive.tracker.state;

import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;

/**
 * One state of the tracker. TrackingContext passes each user action on an invite, a survey or a
 * pending notification to the current state, which decides what it means there. An action that
 * means nothing in a state is ignored.
 */
public abstract class TrackerState {

    /**
     * The value persisted for this state.
     */
    public abstract TrackingStates getType();

    /**
     * The remaining handlers fall into two groups. The first five cover invite and survey actions.
     * The last four cover the exit notification's lifecycle.
     */
    public void onAccept(ITrackerStateContext context) {}

    public void onDecline(ITrackerStateContext context) {}

    public void onClose(ITrackerStateContext context) {}

    public void onComplete(ITrackerStateContext context) {}

    public void onAbort(ITrackerStateContext context) {}

    public void onRefresh(ITrackerStateContext context) {}

    public void onPendingNotificationSent(ITrackerStateContext context) {}

    public void onPendingNotification(ITrackerStateContext context) {}

    public void onPendingCancelled(ITrackerStateContext context) {}
}
