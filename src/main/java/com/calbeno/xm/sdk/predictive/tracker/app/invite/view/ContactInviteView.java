/*
 * Builds the contact invite screen on top of ResizableInviteView, using the contact body and
 * button layouts. It fills the title, body, and SMS and email captions from the values provider,
 * hides the footer's small print, and disallows full screen. The constructor registers this view
 * as a global layout listener on the activity window's root view, so each layout pass runs
 * equalizeButtonHeights. onDestroy unregisters it from the same saved rootView.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.ExceptionEvent;
import com.calbeno.xm.sdk.common.utils.DisplayUtil;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;

public class ContactInviteView extends ResizableInviteView implements ViewTreeObserver.OnGlobalLayoutListener
{
    protected TextView smsCaption;
    protected TextView emailCaption;

    /**
     * Saved so onDestroy removes the listener from the same view it was added to; stays null if
     * the window lookup failed.
     */
    protected View rootView;

    public ContactInviteView(AbstractInviteActivityDelegate delegate)
    {
        super(delegate);
        this.attachLayoutListener(delegate);
    }
    
    /**
     * Any exception during lookup or registration is logged rather than rethrown, so construction
     * completes, just without button equalizing.
     */
    private void attachLayoutListener(Activity delegate)
    {
        try
        {
            rootView = delegate.getWindow().getDecorView().getRootView();
            if (rootView != null)
            {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }
        catch (Exception e)
        {
            EventLogger.logEvent(new ExceptionEvent(e, true));
        }
    }

    // give the shorter of the two buttons the height of the taller one
    private void equalizeButtonHeights()
    {
        // A height of 0 means that button is not laid out yet, so nothing changes. For example,
        // left 120 and right 96 sets right to 120, while equal heights change nothing. Setting
        // params triggers another layout pass; that pass sees equal heights and stops, so the
        // listener does not loop.
        if ((leftButton != null) && (rightButton != null))
        {
            try
            {
                int h1 = leftButton.getHeight();
                int h2 = rightButton.getHeight();
                if ((h1 > h2) && (h2 > 0))
                {
                    ViewGroup.LayoutParams params = rightButton.getLayoutParams();
                    if (params != null)
                    {
                        params.height = h1;
                        rightButton.setLayoutParams(params);
                    }
                }
                else if ((h2 > h1) && (h1 > 0))
                {
                    ViewGroup.LayoutParams params = leftButton.getLayoutParams();
                    if (params != null)
                    {
                        params.height = h2;
                        leftButton.setLayoutParams(params);
                    }
                }
            }
            catch (Exception e)
            {
                EventLogger.logEvent(new ExceptionEvent(e, true));
            }
        }
    }

    @Override
    protected void addInviteBody(IConfiguration config)
    {
        super.addInviteBody(config);

        // show and initialize the contact specific data
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(valuesProvider.getContactInviteTitle());
        bodyText.setText(valuesProvider.getContactInviteText());
    }

    @Override
    protected int getBodyResourceId()
    {
        return R.layout.exp_invite_body_contact;
    }

    @Override
    protected int getButtonsResourceId()
    {
        return R.layout.exp_invite_buttons_contact;
    }

    @Override
    protected String getScreenDescription()
    {
        return valuesProvider.getSurveyInvitationScreenDescription();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Without removal, the window's tree observer would keep calling equalizeButtonHeights on
        // this view after it is destroyed.
        if (rootView != null)
        {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onGlobalLayout()
    {
        equalizeButtonHeights();
    }

    @Override
    protected void setupButtons(DisplayUtil displayUtil)
    {
        super.setupButtons(displayUtil);

        // get references to the sub-text fields within the buttons
        smsCaption = delegate.findViewById(R.id.EXP_button_sms_caption);
        // Each caption view may be missing from the inflated buttons layout, so each is checked
        // for null before its text is set.
        if (smsCaption != null)
        {
            smsCaption.setText(valuesProvider.getTextMeSurveyText());
        }
        emailCaption = delegate.findViewById(R.id.EXP_button_email_caption);
        if (emailCaption != null)
        {
            emailCaption.setText(valuesProvider.getEmailMeSurveyText());
        }
    }

    @Override
    protected void setupFooter()
    {
        // for the contact us invite, we override default behavior to omit the small print text
        super.setupFooter();
        // Runs after super.setupFooter so the hide is applied last, whatever visibility the base
        // setup gave it.
        smallPrint.setVisibility(View.GONE);
    }

    @Override
    protected boolean canFullScreen()
    {
        return false;
    }
}
