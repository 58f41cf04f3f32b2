/*
 * Contact details screen that collects an email address. It fills the field from the configuration
 * or Predictive, relabels the two buttons for submitting or cancelling an email, and hides the
 * small print that the phone variant shows.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.view;

import android.view.View;
import android.widget.Button;

import com.calbeno.xm.sdk.Predictive;
import com.calbeno.xm.sdk.common.configuration.ContactType;
import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.utils.DisplayUtil;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;

public class EmailContactDetailsView extends AbstractContactDetailsBaseView {
	public EmailContactDetailsView(AbstractInviteActivityDelegate delegate) {
		super(delegate);
	}

	@Override
	protected void addInviteBody(IConfiguration configuration) {
		super.addInviteBody(configuration);
		
		// A saved email in the configuration wins. Predictive's stored email is the fallback only
		// when the configuration returns null.
		String contactDetailsSaved = configuration.getContactDetails(ContactType.Email);
		
		if (contactDetailsSaved == null) {
			contactDetailsSaved = Predictive.getContactDetails(ContactType.Email);
		}
		showKeyboardAndSetPersistedContactDetails(contactDetailsSaved, valuesProvider.getContactDetailsEmailHintText());
		
		bodyText.setText(valuesProvider.getContactEmailTypeText());
	}
	
	@Override
	public ContactType getContactType() { return ContactType.Email; }
	
	/**
	 * Relabels the buttons after the superclass has found and wired them. The casts assume both
	 * ids resolve to Button views.
	 */
	@Override
    protected void setupButtons(DisplayUtil util) {
		
		super.setupButtons(util);
		
    	if (leftButton != null) {
    		Button b = (Button) leftButton;
    		b.setText(valuesProvider.getContactSubmitEmail());
    	}
    	
    	if (rightButton != null) {
    		Button b = (Button) rightButton;
    		b.setText(valuesProvider.getContactCancelEmail());
    	}
    }
	
	@Override
	protected void setupFooter() {
		// Small print is hidden after the base footer setup, so the base footer logic cannot make
		// it visible again.
		super.setupFooter();

		smallPrint.setVisibility(View.GONE);
	}
}
