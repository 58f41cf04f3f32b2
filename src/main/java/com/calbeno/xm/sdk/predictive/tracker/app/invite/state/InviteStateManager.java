/*
 * Runs the invite screen as a state machine. It keeps the current and previous InviteState, builds
 * a new state object for each requested type, and renders that state's view on the activity.
 * States call back through InviteStateContext for two things. They can record an accept or
 * decline, which publishes a lifecycle event and tells the shared TrackingContext. They can also
 * end the screen, which runs the current view's close handling and then finishes the activity.
 * dismissInvite, closeModal and refresh all read currentState, so setState or transitionTo must
 * have run first.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.events.EventPublisherImpl;
import com.calbeno.xm.sdk.common.events.LifecycleEvent;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;

public class InviteStateManager implements InviteStateContext {
    private final AbstractInviteActivityDelegate activity;
    private InviteState currentState;
    private final MeasureConfigurationInternal measureConfiguration;
    private final IConfiguration configuration;

    /**
     * This field only tells whether the current state was the first one shown. render receives
     * true while it is null.
     */
    private InviteState previousState;
    
    public InviteStateManager(AbstractInviteActivityDelegate activity, MeasureConfigurationInternal measureConfiguration, IConfiguration configuration) {
        this.activity = activity;
        this.measureConfiguration = measureConfiguration;
        this.configuration = configuration;
    }
    
    /**
     * A state that is already current is ignored, so setting it again neither shifts previousState
     * nor re-renders. Example: setting A and then B makes previousState A and renders B with
     * false. Setting B a second time does nothing.
     */
    public void setState(InviteState state) {
        if (state != currentState) {
            previousState = currentState;
            currentState = state;
            // the first state shown has no previous state
            currentState.getView(activity).render(previousState == null);
        }
    }

    @Override
    public void acceptInvite() {
        new EventPublisherImpl().publishEvent(new LifecycleEvent(LifecycleEvent.EventType.INVITE_ACCEPTED));

        TrackingContext.getInstance().acceptInvitation();
    }

    /**
     * The current view gets to run its own close handling before the activity is finished.
     */
    @Override
    public void dismissInvite() {
        currentState.getView(activity).onClose();
        activity.finish();
    }

    @Override
    public MeasureConfigurationInternal getMeasureConfiguration() {
        return measureConfiguration;
    }

    @Override
    public void declineInvite() {
        new EventPublisherImpl().publishEvent(new LifecycleEvent(LifecycleEvent.EventType.INVITE_DECLINED));

        TrackingContext.getInstance().declineInvitation();
    }

    @Override
    public InviteState getState() {
        return currentState;
    }

    /**
     * createState makes a new instance on each call, so the identity check in setState does not
     * skip a transition even when the type is the same as the current one.
     */
    @Override
    public void transitionTo(InviteStateType type) {
        setState(createState(type));
    }
    
    private InviteState createState(InviteStateType type) {
        // Each transition builds a new state instance and so a new view.
        InviteState result = null;
        switch (type) {
            case CONTACT_EMAIL_ONLY_INTRO:
                result = new EmailOnlyIntroState(this);
                break;
            case CONTACT_INFO_EMAIL:
                result = new EmailContactState(this);
                break;
            case CONTACT_INFO_TEXT:
                result = new PhoneContactState(this);
                break;
            case CONTACT_INTRO:
                result = new ContactInfoChoiceState(this);
                break;
            case EXIT_SURVEY_INTRO:
                result = new ExitSurveyIntroState(this);
                break;
            case IN_SESSION_INTRO:
                result = new InSessionIntroState(this);
                break;
            case RE_CONTACT_EMAIL_ONLY_INTRO:
                result = new ReContactEmailOnlyState(this);
                break;
            case RE_CONTACT_INFO_EMAIL:
                result = new ReContactInfoEmailState(this);
                break;
            case RE_CONTACT_INFO_TEXT:
                result = new ReContactInfoTextState(this);
                break;
            case RE_CONTACT_INTRO:
                result = new ReContactIntroState(this);
                break;
            case THANK_YOU:
                result = new ThankYouState(this);
                break;
        }
        return result;        
    }

    /**
     * Tells TrackingContext the modal was closed, then ends the screen exactly as dismissInvite
     * does.
     */
    @Override
    public void closeModal() {
        TrackingContext.getInstance().closeModalView();
        dismissInvite();
    }

    /**
     * Renders the current view again with the same first-state flag it got in setState, whatever
     * orientation is passed.
     */
    @Override
    public void refresh(int orientation) {
        currentState.getView(activity).render(previousState == null);
    }
}
