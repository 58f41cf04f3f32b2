/*
 * Shows the exit survey invite with the standard body and buttons layouts, but with exit-survey
 * title, body and button texts from the values provider. Accept sits on the left with a positive
 * background and white text. Decline sits on the right with a negative background and baseColor
 * text. Full screen is disabled.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.view;

import android.widget.Button;

import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.ui.drawables.InviteButtonBackground;
import com.calbeno.xm.sdk.common.utils.DisplayUtil;
import com.calbeno.xm.sdk.common.utils.Util;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;

public class ExitSurveyInviteView extends ResizableInviteView
{
    public ExitSurveyInviteView(AbstractInviteActivityDelegate delegate)
    {
        super(delegate);
    }

    @Override
    protected void addInviteBody(IConfiguration config)
    {
        // populate the fields that are present on all invites
        super.addInviteBody(config);

        // get the text for this invite from the language resources
        titleText.setText(valuesProvider.getExitSurveyInviteTitle());
        bodyText.setText(valuesProvider.getExitSurveyInviteText());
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
            // The cast requires the standard buttons layout to supply a Button here; any other
            // view type throws ClassCastException.
            Button button = (Button) rightButton;
            button.setText(valuesProvider.getExitSurveyDeclineButtonText());
            button.setBackground(InviteButtonBackground.enabledNegativeButton(delegate, displayUtil, baseColor));
            button.setTextColor(baseColor);
        }
        if (leftButton != null)
        {
            Button button = (Button) leftButton;
            button.setText(valuesProvider.getExitSurveyAcceptButtonText());
            button.setBackground(InviteButtonBackground.enabledPositiveButton(delegate, displayUtil, baseColor));
            // White text is used on the positive background, while the decline button reuses
            // baseColor for its text.
            button.setTextColor(Util.getColorFromResource(delegate, com.calbeno.xm.sdk.core.R.color.EXP_white));
        }
    }

    @Override
    protected boolean canFullScreen()
    {
        return false;
    }
}
