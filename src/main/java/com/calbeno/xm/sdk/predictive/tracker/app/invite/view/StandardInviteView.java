/*
 * Shows the default survey invite using the standard body and buttons layouts and the survey
 * invitation screen description. setupButtons runs the base setup, then labels the left button
 * with the accept text on a positive background with white text. It gives the right button the
 * decline text on a negative background in baseColor. Full screen is disabled.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.view;

import android.widget.Button;

import com.calbeno.xm.sdk.common.ui.drawables.InviteButtonBackground;
import com.calbeno.xm.sdk.common.utils.DisplayUtil;
import com.calbeno.xm.sdk.common.utils.Util;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;

public class StandardInviteView extends ResizableInviteView
{
    public StandardInviteView(AbstractInviteActivityDelegate delegate)
    {
        super(delegate);
    }

    @Override
    protected int getBodyResourceId()
    {
        return R.layout.exp_invite_body_standard;
    }

    @Override
    protected int getButtonsResourceId()
    {
        return R.layout.exp_invite_buttons_standard;
    }

    @Override
    protected String getScreenDescription()
    {
        return valuesProvider.getSurveyInvitationScreenDescription();
    }

    @Override
    protected void setupButtons(DisplayUtil displayUtil)
    {
        super.setupButtons(displayUtil);

        // set the button text and colors based on the current configuration
        if (rightButton != null)
        {
            // Each button is checked for null, then cast, so the standard buttons layout must
            // supply a Button in each slot it fills.
            Button button = (Button) rightButton;
            button.setText(valuesProvider.getDeclineButtonText());
            button.setBackground(InviteButtonBackground.enabledNegativeButton(delegate, displayUtil, baseColor));
            button.setTextColor(baseColor);
        }
        if (leftButton != null)
        {
            Button button = (Button) leftButton;
            button.setText(valuesProvider.getAcceptButtonText());
            button.setBackground(InviteButtonBackground.enabledPositiveButton(delegate, displayUtil, baseColor));
            // The left button is the accept action, so it gets the positive background and white
            // text.
            button.setTextColor(Util.getColorFromResource(delegate, com.calbeno.xm.sdk.core.R.color.EXP_white));
        }
    }

    @Override
    protected boolean canFullScreen()
    {
        return false;
    }
}
