/*
 * Displays the thank-you screen using the contact body layout and a submit buttons layout whose
 * left button reads as close this window. It shows a header image from the configuration or a
 * default file. setupFooter hides the terms link and starts an auto-close countdown. When the
 * countdown finishes, the activity is finished and TrackingContext closes the modal view. Unless
 * the notification type is EXIT_INVITE or IN_SESSION, a broadcast then asks for recording to
 * begin. onClose cancels the countdown, and full screen is allowed except for exit surveys.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.view;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.ui.drawables.InviteButtonBackground;
import com.calbeno.xm.sdk.common.utils.DisplayUtil;
import com.calbeno.xm.sdk.common.utils.Util;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;

import java.util.Objects;

public class ThankYouInviteView extends AbstractInviteBaseView
{
    /**
     * Null until startAutoCloseTimer runs with a non-negative delay, which is why onClose checks
     * it before cancelling.
     */
    private CountDownTimer autoCloseTimer;

    public ThankYouInviteView(AbstractInviteActivityDelegate delegate)
    {
        super(delegate);
    }
    
    /**
     * True for every notification type except EXIT_INVITE and IN_SESSION, including EXIT_SURVEY.
     */
    private boolean shouldRequestRecording()
    {
        IConfiguration.NotificationType notificationType = configuration.getNotificationType();
        return (notificationType != IConfiguration.NotificationType.EXIT_INVITE) && (notificationType != IConfiguration.NotificationType.IN_SESSION);
    }

    private void requestBeginRecording()
    {
        // Sent through the CoreContext broadcast dispatcher with RespondentType set to PREDICTIVE,
        // so the receiver can tell which respondent flow asked.
        Intent requestBeginRecordingBroadcast = new Intent("com.calbeno.xm.dba.requestBeginRecording");
        requestBeginRecordingBroadcast.putExtra("RespondentType", "PREDICTIVE");
        CoreContext.getInstance().getBroadcastIntentDispatcher().sendBroadcast(requestBeginRecordingBroadcast);
    }

    @Override
    protected void addInviteBody(IConfiguration config)
    {
        // populate the fields that are present on all invites
        super.addInviteBody(config);

        // initialize and show the title and body contents with contact specific data
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(valuesProvider.getThankYouText());
        bodyText.setText(valuesProvider.getReachOutText());

        // move accessibility focus to the new content so the screen reader reads it
        descriptionContainer.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
    }

    /*
     * Full screen mode is allowed unless this is an exit survey.
     */
    @Override
    protected boolean canFullScreen()
    {
        return configuration.getNotificationType() != IConfiguration.NotificationType.EXIT_SURVEY;
    }

    protected void startAutoCloseTimer()
    {
        // The delay is in seconds; a negative value disables auto-close, so no timer is created.
        Integer autoCloseDelay = valuesProvider.getAutoCloseDelay();
        if (autoCloseDelay < 0)
        {
            return;
        }

        // For example, a delay of 5 gives a 5000 ms countdown with 1000 ms ticks that do nothing;
        // only onFinish acts.
        autoCloseTimer = new CountDownTimer(autoCloseDelay*1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish()
            {
                // The activity is finished first, then the modal view is closed, and only after
                // that may recording be requested.
                delegate.finish();
                TrackingContext.getInstance().closeModalView();
                if (shouldRequestRecording()) {
                    requestBeginRecording();
                }
            }
        }.start();
    }

    @Override
    protected int getBodyResourceId()
    {
        return R.layout.exp_invite_body_contact;
    }

    @Override
    protected int getButtonsResourceId()
    {
        return R.layout.exp_invite_buttons_submit;
    }

    @Override
    protected String getScreenDescription()
    {
        return valuesProvider.getThankYouScreenDescription();
    }

    @Override
    protected void onAfterRender()
    {
        // hide the always open Android keyboard
        View view = delegate.getCurrentFocus();
        // When nothing has focus, the binder stays null and is still passed to
        // hideSoftInputFromWindow.
        InputMethodManager inputMethodManager = (InputMethodManager) delegate.getSystemService(Service.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
        {
            IBinder binder = null;
            if (view != null)
            {
                binder = view.getWindowToken();
            }
            inputMethodManager.hideSoftInputFromWindow(binder, 0);
        }
    }

    @Override
    public void onClose()
    {
        super.onClose();
        // Cancelling stops onFinish from finishing the activity or sending the recording request
        // after the screen is already closed.
        if (autoCloseTimer != null)
        {
            autoCloseTimer.cancel();
        }
    }

    @Override
    protected void setupButtons(DisplayUtil displayUtil)
    {
        super.setupButtons(displayUtil);

        // set the button text and colors based on the current configuration
        Button button = (Button) leftButton;
        button.setText(valuesProvider.getCloseThisWindowText());
        button.setBackground(InviteButtonBackground.enabledPositiveButton(delegate, displayUtil, baseColor));
        button.setTextColor(Util.getColorFromResource(delegate, com.calbeno.xm.sdk.core.R.color.EXP_white));
        // The button is explicitly enabled and given input focus, so it is the active control once
        // the screen appears.
        button.setEnabled(true);
        button.requestFocus();
    }

    @Override
    protected void setupFooter()
    {
        // for the thank you invite, we hide the terms link and start the auto-close timer
        super.setupFooter();
        footerTermsText.setVisibility(View.GONE);
        // The countdown starts as part of footer setup; with a negative delay nothing starts.
        startAutoCloseTimer();
    }

    @Override
    protected void setupHeader(IConfiguration config)
    {
        // load the appropriate invite header image
        String headerFilename = config.getInvite().getHeader();
        // A null or empty header name falls back to the default file name. If loading that still
        // yields null, the header is hidden.
        if (headerFilename == null || headerFilename.isEmpty())
        {
            headerFilename = "exp_custom_header.png";
        }
        // requireNonNull throws if this class has no class loader, instead of passing null to
        // loadBitmap.
        Bitmap headerBitmap = AbstractInviteBaseView.loadBitmap(headerFilename, Objects.requireNonNull(getClass().getClassLoader()), delegate);

        // set the loaded image, or hide if unavailable
        if (headerBitmap == null)
        {
            header.setVisibility(View.GONE);
        }
        else
        {
            header.setVisibility(View.VISIBLE);
            header.setImageBitmap(headerBitmap);
        }
    }

    /**
     * Overridden with an empty body and no super call, so no base post-resume code runs for this
     * view.
     */
    @Override
    public void onPostResume()
    {
    }
}
