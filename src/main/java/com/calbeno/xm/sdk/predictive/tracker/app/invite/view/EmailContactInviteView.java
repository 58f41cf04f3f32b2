/*
 * Invite screen asking the user to share an email address. It uses the standard body and button
 * layouts, shows a title and email-specific body text, and colours both buttons from the invite
 * base colour. Because canFullScreen is false, the base layout logic always uses wrap-content
 * sizing, and the outer X is shown unless the device is a tablet.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.view;

import android.view.View;
import android.widget.Button;

import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.ui.drawables.InviteButtonBackground;
import com.calbeno.xm.sdk.common.utils.DisplayUtil;
import com.calbeno.xm.sdk.common.utils.Util;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;

public class EmailContactInviteView extends ResizableInviteView {

	/**
	 * Wrapper for the contact invite screen asking for an email address
	 * @param inviteActivity
	 */
	public EmailContactInviteView(
			AbstractInviteActivityDelegate inviteActivity) {
		super(inviteActivity);
	}
	
	@Override
	protected void addInviteBody(IConfiguration configuration) {
		// The title is made visible here because this screen reuses the standard body layout but
		// needs the contact invite title.
		super.addInviteBody(configuration);
		
		titleText.setVisibility(View.VISIBLE);
		titleText.setText(valuesProvider.getContactInviteTitle());
		
		bodyText.setText(valuesProvider.getContactEmailOnlyInviteText());
	}
	
	@Override
    protected void setupButtons(DisplayUtil util) {
		
		// The positive (left) button gets a filled background in the base colour with white text.
		// The negative (right) button gets the negative background style and uses the base colour
		// for its text. Both are restyled after the superclass wires the click listeners.
		super.setupButtons(util);
		
    	if (leftButton != null) {
    		Button b = (Button) leftButton;
    		b.setText(valuesProvider.getContactSubmitEmail());
    		b.setBackground(InviteButtonBackground.enabledPositiveButton(delegate, util, baseColor));
			b.setTextColor(Util.getColorFromResource(delegate, com.calbeno.xm.sdk.core.R.color.EXP_white));
    	}
    	
    	if (rightButton != null) {
    		Button b = (Button) rightButton;
			b.setText(valuesProvider.getContactCancelEmail());
			b.setBackground(InviteButtonBackground.enabledNegativeButton(delegate, util, baseColor));
			b.setTextColor(baseColor);
    	}
    }
	
	/**
	 * Reuses the survey invitation description for the accessibility announcement made before each
	 * render.
	 */
	@Override
	protected String getScreenDescription() {
		return valuesProvider.getSurveyInvitationScreenDescription();
	}
	
	@Override
	protected int getBodyResourceId() {
		return R.layout.exp_invite_body_standard;
	}
	
	@Override
	protected int getButtonsResourceId() {
		return R.layout.exp_invite_buttons_standard;
	}
@Override
protected boolean canFullScreen(){
	return false;
}
	
}
