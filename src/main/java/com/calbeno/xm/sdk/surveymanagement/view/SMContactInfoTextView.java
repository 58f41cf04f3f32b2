/*
 * addInviteBody lets the parent build the form, then fills the inherited spinner and label and
 * sets the inherited selectedCountryCode. The spinner shows the descriptions, and its listener
 * maps the chosen position back to the same index in the country code list to get the normalized
 * code. Without a spinner or any country codes, the form stays as the parent built it.
 */
package com.calbeno.xm.sdk.surveymanagement.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.configuration.CountryCode;
import com.calbeno.xm.sdk.common.configuration.ICountryCodesConfiguration;
import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.view.ContactInfoTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone number entry screen of Survey Management: the phone number form with a country code
 * selection, filled from the configuration's country codes (surveyManagement.countryCodes) with its
 * default country selected first. The selected code, in "+digits" form, is what getCountryCode
 * sends with the number.
 */
public class SMContactInfoTextView extends ContactInfoTextView {

    public SMContactInfoTextView(AbstractInviteActivityDelegate inviteActivity, MeasureConfigurationInternal configuration) {
        super(inviteActivity, configuration);
    }

    @Override
    protected void addInviteBody(IConfiguration configuration) {
        super.addInviteBody(configuration);
        setupCountryCodes(configuration.getCountryCodesConfiguration());
    }

    private void setupCountryCodes(ICountryCodesConfiguration countryCodesConfiguration) {
        // Any of these leaves the spinner unfilled and selectedCountryCode untouched; an empty
        // list shows no selection rather than an empty spinner.
        if (countryCodeSelection == null || countryCodesConfiguration == null
                || countryCodesConfiguration.getCountryCodes().isEmpty()) {
            Logging.log(Logging.LogLevel.WARN, LogTags.UI, "No country code selection shown");
            return;
        }
        final List<CountryCode> countryCodes = countryCodesConfiguration.getCountryCodes();
        // Built in the same order as countryCodes, so a spinner position is also an index into
        // countryCodes.
        List<String> descriptions = new ArrayList<>();
        for (CountryCode countryCode : countryCodes) {
            descriptions.add(countryCode.getDescription());
        }

        if (countryCodeLabel != null) {
            // The label is optional: without it the spinner is still filled.
            countryCodeLabel.setText(valuesProvider.getCountryCodeLabelText());
            countryCodeLabel.setVisibility(View.VISIBLE);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(countryCodeSelection.getContext(),
                android.R.layout.simple_spinner_item, descriptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryCodeSelection.setAdapter(adapter);
        countryCodeSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Replaces the value set during setup whenever another entry is selected.
                selectedCountryCode = countryCodes.get(position).getNormalizedCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // indexOf matches by equals, so a default that is null or not in the list gives -1 and the
        // first code is selected instead. Example: with codes US and DE and default DE, index 1 is
        // selected.
        int defaultIndex = countryCodes.indexOf(countryCodesConfiguration.getDefaultCountry());
        if (defaultIndex < 0) {
            defaultIndex = 0;
        }
        countryCodeSelection.setSelection(defaultIndex);
        // Set now as well: the listener is only called once the spinner is laid out.
        selectedCountryCode = countryCodes.get(defaultIndex).getNormalizedCode();
        // Shown only after a code has been selected, so a visible spinner always has a selected
        // code behind it.
        countryCodeSelection.setVisibility(View.VISIBLE);
    }
}
