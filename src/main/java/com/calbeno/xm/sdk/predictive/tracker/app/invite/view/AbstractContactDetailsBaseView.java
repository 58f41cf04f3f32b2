/*
 * Base screen for typing contact details in the invite flow; each subclass supplies the contact
 * type. addInviteBody finds the error text, the country code widgets and the input field in the
 * contact-details layout. It logs any view it cannot find instead of failing, and it wires the
 * input field to the submit button. setupButtons starts submit disabled and cancel enabled. After
 * that, the text listener keeps submit enabled only while the field is non-empty. Callers read the
 * typed value and the country code, show or clear errors, and show or hide a progress dialog
 * through the delegate.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.view;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.configuration.ContactType;
import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.ui.drawables.InviteButtonBackground;
import com.calbeno.xm.sdk.common.utils.DisplayUtil;
import com.calbeno.xm.sdk.common.utils.Util;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;
import com.calbeno.xm.sdk.predictive.tracker.drawables.ExpEditText;

public abstract class AbstractContactDetailsBaseView extends AbstractInviteBaseView {

    public static final int SMS_BUTTON = 0;
    public static final int EMAIL_BUTTON = 1;
    public abstract ContactType getContactType();
    
    /**
     * getCountryCode returns this value. It starts as "-1", and this class never assigns it again.
     */
    protected String selectedCountryCode = "-1";
    protected ExpEditText contactDetailsText;
    protected TextView errorText;
    protected TextView countryCodeLabel;
    protected Spinner countryCodeSelection;
    
    public AbstractContactDetailsBaseView(AbstractInviteActivityDelegate activity) {
        super(activity);
    }
    
    @Override
    protected void addInviteBody(IConfiguration configuration) {
        super.addInviteBody(configuration);
        // All the lookups share one try block. An exception in any step is logged and skips the
        // rest of the setup, which leaves later fields null, and the null checks elsewhere in this
        // class cover that case.
        try {
            // This screen does not show a title.
            if (titleText != null) {
                titleText.setVisibility(View.GONE);
            } else {
                Logging.log(Logging.LogLevel.ERROR, LogTags.UI, "Title text view not found in layout");
            }
            errorText = delegate.findViewById(R.id.EXP_textview_error);
            if (errorText == null) {
                Logging.log(Logging.LogLevel.ERROR, LogTags.UI, "Error text view not found in layout");
            }

            if (bodyText != null) {
                // Moves accessibility focus to the body text so a screen reader starts reading
                // there.
                bodyText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            } else {
                Logging.log(Logging.LogLevel.ERROR, LogTags.UI, "Body text view not found in layout");
            }
    
            countryCodeLabel = delegate.findViewById(R.id.EXP_textview_country_codes);
            countryCodeSelection = delegate.findViewById(R.id.EXP_spinner_country_codes);
            // Missing country code views are logged as warnings, while the other missing views are
            // logged as errors.
            if (countryCodeLabel == null) {
                Logging.log(Logging.LogLevel.WARN, LogTags.UI, "Country code label view not found in layout");
            }
            if (countryCodeSelection == null) {
                Logging.log(Logging.LogLevel.WARN, LogTags.UI, "Country code selection view not found in layout");
            }

            contactDetailsText = delegate.findViewById(R.id.EXP_edittext_contact_details);
            // Listeners are attached only when the field exists, because setUpEditTextListeners
            // uses contactDetailsText without a null check.
            if (contactDetailsText != null) {
                contactDetailsText.setHighlightColor(configuration.getInvite().getBaseColorCode());
                setUpEditTextListeners();
            } else {
                Logging.log(Logging.LogLevel.ERROR, LogTags.UI, "Contact details text view not found in layout");
            }
        } catch (Exception e) {
            Logging.log(Logging.LogLevel.ERROR, LogTags.UI, "Error initializing invite body: " + e.getMessage());
        }
    }
    
    public void dismissProgressDialog() {
        delegate.dismissProgressDialog();
    }
    
    @Override
    protected int getBodyResourceId() {
        return R.layout.exp_invite_body_contact_details;
    }

    @Override
    protected int getButtonsResourceId() {
        return R.layout.exp_invite_buttons_standard;
    }
    
    /**
     * Returns an empty string instead of null when the field is missing, so callers can check the
     * value without a null test.
     */
    public String getContactText() {
        if (contactDetailsText == null) {
            Logging.log(Logging.LogLevel.WARN, LogTags.UI, "Cannot get contact text: contactDetailsText view is null");
            return "";
        }
        return contactDetailsText.getText().toString();
    }
    
    public String getCountryCode() {
        return selectedCountryCode;
    }

    /**
     * Reports whether the delegate's progress dialog is showing. This class uses that as its sign
     * that a submission is under way.
     */
    public boolean getIsFormSubmittingInProgress() {
        return delegate.getIsProgressDialogShowing();
    }
    
    @Override
    protected String getScreenDescription() {
        return valuesProvider.getContactInformationScreenDescription();
    }
    
    /**
     * When disabled, the input field also loses focusability and editing, in addition to the
     * controls the base class handles.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (contactDetailsText != null) {
            contactDetailsText.setFocusable(enabled);
            contactDetailsText.setFocusableInTouchMode(enabled);
            contactDetailsText.setEnabled(enabled);
        }
    }
    
    /**
     * A non-null message shows the error text, switches the field to its warning look and moves
     * accessibility focus to the error. A null message only hides the error text; it leaves the
     * field's warning look as it was.
     */
    public void setError(String errorMessage) {
        if (errorText == null) {
            Logging.log(Logging.LogLevel.ERROR, LogTags.UI, "Cannot set error: errorText view is null");
            return;
        }
        if (errorMessage != null) {
            errorText.setText(errorMessage);
            errorText.setVisibility(View.VISIBLE);
            if (contactDetailsText != null) {
                contactDetailsText.setIsWarning(true);
            }
            errorText.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        } else {
            errorText.setVisibility(View.GONE);
        }
    }
    
    /**
     * Call this only after contactDetailsText and leftButton are set. Both are used without null
     * checks, leftButton when a callback fires.
     */
    protected void setUpEditTextListeners() {
        contactDetailsText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Acts only when a key event is present and only while submit is enabled, so the
                // keyboard cannot submit an empty field. Returning false leaves the default editor
                // handling in place.
                if (event != null) {
                    if (leftButton.isEnabled()) {
                        delegate.onButtonPressed(POSITIVE_BUTTON);
                    }
                }
                return false;
            }
        });

        contactDetailsText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {}

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // the submit button is only usable once something has been typed
                Button submitButton = (Button) leftButton;
                // Example: deleting the last character makes s empty, so submit is disabled and
                // its text greyed. Typing one character enables it again with white text.
                if (TextUtils.isEmpty(s)) {
                    submitButton.setEnabled(false);
                    submitButton.setTextColor(Util.getColorFromResource(delegate, com.calbeno.xm.sdk.core.R.color.EXP_text_disabled));
                } else {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(Util.getColorFromResource(delegate, com.calbeno.xm.sdk.core.R.color.EXP_white));
                }
            }

        });
    }
    
    @Override
    protected void setupButtons(DisplayUtil displayUtil) {
        super.setupButtons(displayUtil);

        Button submitButton = (Button) leftButton;
        submitButton.setText(valuesProvider.getContactSubmitText());
        // Submit keeps the enabled-style background even while disabled. Only its text color shows
        // that it is disabled.
        submitButton.setBackground(InviteButtonBackground.enabledPositiveButton(delegate, displayUtil, baseColor));
        submitButton.setTextColor(Util.getColorFromResource(delegate, com.calbeno.xm.sdk.core.R.color.EXP_text_disabled));

        submitButton.setEnabled(false);
        
        Button cancelButton = (Button) rightButton;
        cancelButton.setText(valuesProvider.getContactCancelText());
        cancelButton.setBackground(InviteButtonBackground.enabledNegativeButton(delegate, displayUtil, baseColor));
        cancelButton.setTextColor(Util.getColorFromResource(delegate, com.calbeno.xm.sdk.core.R.color.EXP_off_black));

        cancelButton.setEnabled(true);
    }
    
    @Override
    protected void setupFooter() {
        super.setupFooter();
    }
    
    /**
     * Always sets the hint. A saved value that is not blank is filled in and fully selected, so
     * the first keystroke replaces it.
     */
    protected void showKeyboardAndSetPersistedContactDetails(String contactDetails, String prompt) {
        if (contactDetailsText == null) {
            Logging.log(Logging.LogLevel.WARN, LogTags.UI, "Cannot set contact details: contactDetailsText view is null");
            return;
        }
        
        contactDetailsText.setHint(prompt);
        if (!Util.isBlank(contactDetails)) {
            contactDetailsText.setText(contactDetails);
            contactDetailsText.selectAll();
        }
            
        // The keyboard is requested after 1000 ms on the thread that created the handler. It opens
        // only if the field still exists and accepts focus.
        Handler keyboardHandler = new Handler();
        keyboardHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) delegate.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (contactDetailsText != null && contactDetailsText.requestFocus() && keyboard != null) {
                    keyboard.showSoftInput(contactDetailsText, InputMethodManager.SHOW_FORCED);
                }
            }
        }, 1000);
    }
    
    public void showProgressDialog(){
        delegate.showProgressDialog();
    }
    
    /**
     * Opts this screen into full screen; the base view decides what that means.
     */
    @Override
    protected boolean canFullScreen() {
        return true;
    }
    
}
