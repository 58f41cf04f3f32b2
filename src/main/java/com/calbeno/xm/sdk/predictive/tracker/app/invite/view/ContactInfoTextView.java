/*
 * Contact details screen that collects a phone number. It builds on the shared contact details
 * base and adds a formatted, linkified disclaimer above the standard footer.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.view;

import android.text.InputType;
import android.text.util.Linkify;
import android.view.View;

import com.calbeno.xm.sdk.Predictive;
import com.calbeno.xm.sdk.common.configuration.ContactType;
import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.utils.Util;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;

public class ContactInfoTextView extends AbstractContactDetailsBaseView {
	public ContactInfoTextView(AbstractInviteActivityDelegate inviteActivity, MeasureConfigurationInternal configuration) {
		super(inviteActivity);
	}

	@Override
	protected void addInviteBody(IConfiguration configuration) {
		super.addInviteBody(configuration);

		// The value saved in the configuration takes priority, and Predictive's stored phone
		// number is used only when that value is null. The result and the hint go to
		// showKeyboardAndSetPersistedContactDetails.
		String contactDetailsSaved = configuration.getContactDetails(ContactType.PhoneNumber);
		
		if (contactDetailsSaved == null) {
			contactDetailsSaved = Predictive.getContactDetails(ContactType.PhoneNumber);
		}
		showKeyboardAndSetPersistedContactDetails(contactDetailsSaved, valuesProvider.getContactDetailsTextHintText());

		// Phone input type is applied after the field has been filled, and the body text replaces
		// the in-session text set by the superclass.
		contactDetailsText.setRawInputType(InputType.TYPE_CLASS_PHONE);

		bodyText.setText(valuesProvider.getContactTextTypeText());
	}
	
	@Override
	public ContactType getContactType() { return ContactType.PhoneNumber; }
	
	@Override
	protected void setupFooter() {
		smallPrint.setVisibility(View.VISIBLE);
		final String brandName = valuesProvider.getBrandName();
		smallPrint.setText(Util.formatStringIfPossible(
				valuesProvider.getMessageDisclaimerText(), 
				brandName,
				brandName,
				valuesProvider.getClientPrivacyPolicyURL()
				));
		
		Linkify.addLinks(smallPrint, Linkify.ALL);

		super.setupFooter();
	}
}
