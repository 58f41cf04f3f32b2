/*
 * Text-message version of the contact details state. Its view class comes from the measure
 * configuration and is created by reflection through a constructor taking the delegate and the
 * measure configuration. Any failure, or a null configuration, falls back to a plain
 * ContactInfoTextView with no configuration. The view is built once per state and reused. The
 * error methods set phone-specific messages and log INVALID_CONTACT_ENTERED events tagged with
 * fs_mode "text".
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.state;

import java.lang.reflect.Constructor;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.AbstractContactDetailsBaseView;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.AbstractInviteBaseView;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.ContactInfoTextView;

public class PhoneContactState extends AbstractContactState {
    /**
     * Has the same name as the inherited field and holds the same object, set in the constructor.
     * Code in this class reads this one.
     */
    protected InviteStateContext inviteFlow;

    public PhoneContactState(InviteStateContext inviteFlow) {
        super(inviteFlow);
        this.inviteFlow = inviteFlow;
    }

    private AbstractInviteBaseView createContactView(AbstractInviteActivityDelegate delegate) {
        try {
            MeasureConfigurationInternal config = this.inviteFlow.getMeasureConfiguration();
            if (config != null) {
                // asSubclass throws ClassCastException if the configured class is not a
                // ContactInfoTextView. A null class throws NullPointerException. The catch below
                // turns both into the fallback.
                Class<? extends ContactInfoTextView> clazz = config.getContactInfoTextViewClass().asSubclass(ContactInfoTextView.class);
                // getConstructor finds only a public constructor with exactly these two parameter
                // types. If there is none, it throws NoSuchMethodException, which also leads to
                // the fallback.
                final Constructor<? extends ContactInfoTextView> constructor = clazz.getConstructor(AbstractInviteActivityDelegate.class, MeasureConfigurationInternal.class);
                return constructor.newInstance(delegate, config);
            }
        } catch (Exception e) {
            // Every reflective failure, including an exception thrown inside the custom
            // constructor, is logged and the default view is used instead.
            Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, "Caught an exception while initialising invite content view: ", e);
        }
        // If for any reason we can't instantiate a custom class, fall back to the default logic:
        return new ContactInfoTextView(delegate, null);
    }

    @Override
    public AbstractInviteBaseView getView(AbstractInviteActivityDelegate delegate) {
        // Built on first request, so the reflective lookup runs at most once while the state keeps
        // its view.
        if (view == null) {
            view = createContactView(delegate);
        }

        return view;
    }

    @Override
    protected void showInvalidFormatError(AbstractInviteActivityDelegate delegate) {
        Event e;

        final AbstractContactDetailsBaseView view = (AbstractContactDetailsBaseView) getView(delegate);
        view.setError(stringsProvider.getInvalidPhoneNumberFormatMessage());

        e = new Event(Event.EventType.INVALID_CONTACT_ENTERED);
        e.addProperty("fs_reason", "Invalid format");

        e.addProperty("fs_mode", "text");
        EventLogger.logEvent(e);
    }

    @Override
    protected void showEmptyFieldError(AbstractInviteActivityDelegate delegate) {
        Event inputErrorEvent;

        final AbstractContactDetailsBaseView view = (AbstractContactDetailsBaseView) getView(delegate);

        // Reached when the service answers REQUIRED_FIELD for the submitted phone number.
        view.setError(stringsProvider.getEmptyPhoneNumberMessage());
        inputErrorEvent = new Event(Event.EventType.INVALID_CONTACT_ENTERED);
        inputErrorEvent.addProperty("fs_reason", "Empty field");

        inputErrorEvent.addProperty("fs_mode", "text");
        EventLogger.logEvent(inputErrorEvent);
    }
}
