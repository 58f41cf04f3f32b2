package com.calbeno.xm.sdk.predictive.tracker.state;

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;

/**
 * A contact invite is shown. Accepting is followed by the completion once the contact details have
 * been sent.
 */
public class ContactInvitedState extends MeasureTrackerState {
    private boolean accepted = false;

    public ContactInvitedState(MeasureConfigurationInternal measureConfiguration) {
        super(measureConfiguration);
    }

    @Override
    public TrackingStates getType() {
        return TrackingStates.CONTACT_INVITED;
    }

    @Override
    public void onAccept(ITrackerStateContext context) {
        // A custom invite and the contact form may both accept; it is recorded once.
        if (!accepted) {
            accepted = true;
            context.acceptInvitation(measureConfiguration);
        }
    }
}
