/*
 * The tracker state while a contact invite is on screen. Accepting records the acceptance but
 * keeps this state. Decline, close, complete and abort use MeasureTrackerState's defaults.
 */
package com.calbeno.xm.sdk.predictive.tracker.state;

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;

/**
 * A contact invite is shown. Accepting is followed by the completion once the contact details have
 * been sent.
 */
public class ContactInvitedState extends MeasureTrackerState {

    public ContactInvitedState(MeasureConfigurationInternal measureConfiguration) {
        super(measureConfiguration);
    }

    @Override
    public TrackingStates getType() {
        return TrackingStates.CONTACT_INVITED;
    }

    @Override
    public void onAccept(ITrackerStateContext context) {
        // No new state is set here, so the later completion or decline still reaches this state's
        // handlers.
        context.acceptInvitation(measureConfiguration);
    }
}
