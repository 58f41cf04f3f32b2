/*
 * Base class for an invite screen that builds its layout inside the activity owned by the delegate
 * and routes button clicks back to that delegate. render drives everything. The first call runs
 * setupUIElements, which loads the logo and fills the header, body, buttons and footer. Later
 * calls look the views up again, resize the invite area and either fade the contents back in or
 * refresh them in place. Subclasses provide the body and button layouts, the spoken screen
 * description and whether the invite may go full screen, and they can override the setup steps.
 * The views found during setup are held in the protected fields that the other methods and
 * subclasses share.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.utils.DisplayUtil;
import com.calbeno.xm.sdk.common.utils.Util;
import com.calbeno.xm.sdk.common.utils.valuesProvider.DefaultValuesProvider;
import com.calbeno.xm.sdk.common.utils.valuesProvider.ValuesProvider;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.AbstractInviteActivityDelegate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractInviteBaseView implements View.OnClickListener {
	protected Button buttonX;
	protected Button innerButtonX;
    protected View leftButton;
	protected View rightButton;
	protected TextView titleText;
    protected TextView bodyText;
	protected TextView smallPrint;
	protected ViewGroup footer;
	protected TextView footerTextView;
	protected LinearLayout descriptionContainer;
	protected ImageView logo;
	protected View logoHolder;
	protected ImageView header;
	protected ViewGroup inviteBody;
	protected TextView footerTermsText;
	protected int TEN_SECONDS = 10000;
	protected int DELAY_TO_GIVE_TALKBACK_ENOUGH_TIME_TO_FINISH = 10 * 1000;

	protected IConfiguration configuration;
	protected int baseColor;
	protected FrameLayout inviteAreaLayout;
	protected ValuesProvider valuesProvider;

	/**
	 * Button codes passed to delegate.onButtonPressed: the left button counts as positive (0) and
	 * the right button as negative (1).
	 */
	public static final int POSITIVE_BUTTON = 0;
	public static final int NEGATIVE_BUTTON = 1;
	public static final int LEFT_BUTTON = POSITIVE_BUTTON;
	public static final int RIGHT_BUTTON = NEGATIVE_BUTTON;
	
    protected AbstractInviteActivityDelegate delegate;

	/**
	 * Reads the configuration and base colour from the delegate right away, so the delegate must
	 * already return a configuration that has an invite section.
	 */
	public AbstractInviteBaseView(AbstractInviteActivityDelegate delegate) {
		this.delegate = delegate;
		this.configuration = delegate.getConfiguration();
		this.baseColor = configuration.getInvite().getBaseColorCode();
		valuesProvider = TrackingContext.getInstance().getStringsProvider();
	}

    /**
     * Empties the body container, then inflates the subclass body layout into it. inflate with a
     * non-null root attaches the new views and returns that root, so inviteBody holds the
     * container itself. bodyText can only be found after the inflation, and subclasses overwrite
     * its text after calling this.
     */
    protected void addInviteBody(final IConfiguration configuration) {
		final ViewGroup InviteBodyContainer = delegate.findViewById(R.id.EXP_container_body);

		//removes existing child views, if any
		while (InviteBodyContainer.getChildCount() > 0) {
			InviteBodyContainer.removeView(InviteBodyContainer.getChildAt(InviteBodyContainer.getChildCount() - 1));
		}

		//adds the view for the invite body
		LayoutInflater inflater = (LayoutInflater) delegate.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inviteBody = (ViewGroup)inflater.inflate(getBodyResourceId(), InviteBodyContainer);
		
		bodyText = delegate.findViewById(R.id.EXP_textview_body);
        bodyText.setText(valuesProvider.getInSessionInviteText());
	}

    /**
     * Same clear-then-inflate pattern as the body. The buttons it inflates are found and wired
     * later by setupButtons, so this must run before that.
     */
    protected void addInviteButtons(final IConfiguration configuration) {
		final ViewGroup InviteButtonsContainer = delegate.findViewById(R.id.EXP_container_buttons);

		//removes existing child views
		while (InviteButtonsContainer.getChildCount() > 0) {
			InviteButtonsContainer.removeView(InviteButtonsContainer.getChildAt(InviteButtonsContainer.getChildCount() - 1));
		}

		//adds the buttons
		final LayoutInflater inflater = (LayoutInflater) delegate.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(getButtonsResourceId(), InviteButtonsContainer);
	}
	
	protected abstract boolean canFullScreen();
	
	protected abstract int getBodyResourceId();
	
	protected abstract int getButtonsResourceId();
	
	protected abstract String getScreenDescription();

	/**
	 * Sends a TYPE_ANNOUNCEMENT event with the subclass description only when an accessibility
	 * service is active, so nothing is spoken when the manager is missing or disabled.
	 */
	protected void announceScreenDescriptionForAccessibility() {
        final AccessibilityManager accessibility = (AccessibilityManager) delegate
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibility != null && accessibility.isEnabled()) {
            final AccessibilityEvent event = AccessibilityEvent.obtain();
            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.setClassName(getClass().getName());
            event.setPackageName(delegate.getPackageName());
            event.getText().add(getScreenDescription());
            accessibility.sendAccessibilityEvent(event);
        }
    }

	protected String getAppName() {
		return Util.getPredefinedAppName(delegate, configuration, valuesProvider);
	}
	
    /**
     * Looks up the shared views by id. It runs on every render, because the activity may have been
     * rebuilt and earlier references may point at old views.
     */
    protected void getUIElements() {
		header = delegate.findViewById(R.id.EXP_imageview_header);
		titleText = delegate.findViewById(R.id.EXP_textview_title);
		smallPrint = delegate.findViewById(R.id.EXP_textview_small_print);
		footer = delegate.findViewById(R.id.EXP_Misc_Footer);
		footerTextView = delegate.findViewById(R.id.EXP_textview_footer_text);
		footerTermsText = delegate.findViewById(R.id.EXP_textview_terms);
		descriptionContainer = delegate.findViewById(R.id.EXP_container_desc);
		logo = delegate.findViewById(R.id.EXP_custom_logo);
		logoHolder = delegate.findViewById(R.id.EXP_custom_logo_holder);
		buttonX = delegate.findViewById(R.id.EXP_button_x);
		innerButtonX = delegate.findViewById(R.id.EXP_inner_button_x);
	}
	
	/**
	 * Tries the class loader resource first and falls back to a drawable of the same base name.
	 * For example, "exp_custom_logo.png" is looked up as drawable "exp_custom_logo". The name is
	 * cut at the first dot, so "a.b.png" becomes "a". The method returns null when neither source
	 * decodes, or when an IOException occurs.
	 */
	protected static Bitmap loadBitmap(String filename, ClassLoader classLoader, Context context) {
		Bitmap bitmap = null;
		InputStream inputStream = null;
		
		try {
			inputStream = classLoader.getResourceAsStream(filename);
			
			if (inputStream != null) {
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			}

			if (bitmap == null) {
				int index = filename.indexOf(".");
				if (index == -1) {
					index = filename.length();
				}
				final String logoFileName = filename.substring(0, index);
				final int resId = context.getResources().getIdentifier(
						logoFileName, "drawable", context.getPackageName());

				// getIdentifier returns 0 when no drawable has that name. That is the only case
				// that logs the custom logo warning.
				if (resId != 0) {
					inputStream = context.getResources().openRawResource(resId);
					if (inputStream != null) {
						bitmap = BitmapFactory.decodeStream(inputStream);
					}
				} else {
					logCustomLogoError(filename);
				}
			}
		} catch (IOException ioe) {
			return null;
		} finally {
			// Any exception from the final close is swallowed, including the case where no stream
			// was ever opened.
			try {
				inputStream.close();
			} catch (Exception ignored) {
			}
		}

		return bitmap;
	}
	protected static void logCustomLogoError(String filename) {
		Logging.log(
				Logging.LogLevel.WARN,
				LogTags.CONFIG,
				String.format(
						"Custom logo file not found: %s. Please see the configuration section of the documentation for instructions on how to add a custom logo to the invite",
						filename));
	}

	/**
	 * Hides the keyboard before dispatching. The right button maps to NEGATIVE_BUTTON and the left
	 * to POSITIVE_BUTTON. Both X buttons lead to onButtonXPressed, and clicks from any other view
	 * are ignored.
	 */
	@Override
	public void onClick(View view) {
		hideKeyboard();

		if (view == rightButton) {
			delegate.onButtonPressed(NEGATIVE_BUTTON);
		} else if (view == leftButton) {
			delegate.onButtonPressed(POSITIVE_BUTTON);
		} else if (view == buttonX) {
			delegate.onButtonXPressed();
		} else if (view == innerButtonX) {
			delegate.onButtonXPressed();
		}
	}

	protected void onAfterRender() {}
	
	protected void onBeforeRender() {
		announceScreenDescriptionForAccessibility();
	}
	
	public void onClose() {
	}

	public void onDestroy() {
	}

	/**
	 * The Handler binds to the calling thread's looper. After 10 s it asks
	 * setInitialAccessibilityFocus to focus the right button, and that method waits another 1 s,
	 * so the event arrives about 11 s after resume.
	 */
	public void onPostResume() {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setInitialAccessibilityFocus(rightButton);
			}
		}, DELAY_TO_GIVE_TALKBACK_ENOUGH_TIME_TO_FINISH);
	}
	
	/**
	 * onBeforeRender runs first, so the screen description is announced before any views change.
	 * On later renders the fade path is taken only when updateInviteLayout reports a new width or
	 * height.
	 */
	public void render(boolean isFirstTimeRendering) {
		onBeforeRender();
		
		if (isFirstTimeRendering) {
			setupUIElements();
			if (isTablet()) {
				resizeScreenForTablet();
			}
		} else {
			getUIElements();
			if (updateInviteLayout()) {
				fadeInContents();
			} else {
				refreshContents();
			}
		}
		onAfterRender();
	}
	
	/**
	 * Rebuilds the parts that can change without recreating the logo or title. The buttons are
	 * inflated before setupButtons wires them, and the body is inflated last.
	 */
	protected void refreshContents() {
		final DisplayUtil displayUtil = new DisplayUtil(delegate.getResources().getDisplayMetrics());
		addInviteButtons(configuration);
		setupButtons(displayUtil);
		setupFooter();
		setupHeader(configuration);
		addInviteBody(configuration);
	}
	
	protected void resizeScreenForTablet() {}
	
    /**
     * Null checks allow this to be called before setupButtons or addInviteBody has run. The body's
     * enabled state is set on the container that inviteBody holds.
     */
    public void setEnabled(boolean enabled) {
    	if (rightButton != null) {
    		rightButton.setEnabled(enabled);
    	}
    	if (leftButton != null) {
    		leftButton.setEnabled(enabled);
    	}
    	if (inviteBody != null) {
    		inviteBody.setEnabled(enabled);
    	}
    }

	/**
	 * The event is sent from a new Timer's thread after 1000 ms, and the timer then ends. A
	 * failure is logged, not rethrown.
	 */
	protected void setInitialAccessibilityFocus(final View view) {
        if (view == null) {
            return;
        }
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The timer is cancelled inside its own task, so its thread ends after this single
                // run.
                timer.cancel();
                if (view != null) {
                    try {
                        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.WARN, LogTags.UI, "Failed to send accessibility event: " + e.getMessage());
                    }
                }
            }
        };
        timer.schedule(task, 1000);
    }
    
    /**
     * Finds each button again and makes this object its click listener, skipping any the layout
     * lacks. The visibility switch at the end uses both X buttons without a check, so the layout
     * must contain both of them. Exactly one X is shown: the inner one for full-screen or tablet
     * invites, the outer one otherwise.
     */
    protected void setupButtons(DisplayUtil util) {
		
		rightButton = delegate.findViewById(R.id.EXP_button_two);
    	if (rightButton != null) {
    		rightButton.setOnClickListener(this);
    	}
    	
    	leftButton = delegate.findViewById(R.id.EXP_button_one);
    	if (leftButton != null) {
    		leftButton.setOnClickListener(this);
    	}
    	
    	buttonX = delegate.findViewById(R.id.EXP_button_x);
		if (buttonX != null) {
			buttonX.setOnClickListener(this);
		}
		innerButtonX = delegate.findViewById(R.id.EXP_inner_button_x);
		if (innerButtonX != null) {
			innerButtonX.setOnClickListener(this);
		}
		
		final boolean isTablet = isTablet();
		
		if (shouldDisplayInnerXButton(isTablet)) {
			buttonX.setVisibility(View.GONE);
			innerButtonX.setVisibility(View.VISIBLE);
		}
		else {
			buttonX.setVisibility(View.VISIBLE);
			innerButtonX.setVisibility(View.GONE);
		}
    }
    
    /**
     * Example: a phone invite that cannot go full screen gets false and shows the outer X, while
     * the same invite on a tablet gets true.
     */
    protected boolean shouldDisplayInnerXButton(boolean isTablet) {
    	return canFullScreen() || isTablet;
    }
    
    /**
     * The footer container is shown only when the attribution text, terms link text and terms URL
     * are all non-null, non-empty and not placeholder strings. If any one fails, the whole footer
     * is hidden, even though its inner text views are still filled in and set visible below.
     */
    protected void setupFooter() {
		final String termsLinkString = valuesProvider.getTermsLinkText();
		final String termsUrl = valuesProvider.getTermsUrl();
		
		final String attributionString = valuesProvider.getAttributionText();
    	boolean displayFooter =  
    			attributionString != null && attributionString.length() > 0 && !DefaultValuesProvider.isPlaceholderString(attributionString) && 
    			termsLinkString != null && termsLinkString.length() > 0 && !DefaultValuesProvider.isPlaceholderString(termsLinkString) && 
    			termsUrl != null && termsUrl.length() > 0 && !DefaultValuesProvider.isPlaceholderString(termsUrl);
    	if (displayFooter) {
			footer.setVisibility(View.VISIBLE);
    	} else {
    		footer.setVisibility(View.GONE);
    	}
    	
    	// Show footer views
    	footerTextView.setVisibility(View.VISIBLE);
    	footerTermsText.setVisibility(View.VISIBLE);
    	
    	footerTextView.setText(valuesProvider.getAttributionText());
		
    	// The terms link uses the invite base colour and hands its clicks to
    	// delegate.onTermsClick.
    	footerTermsText.setTextColor(configuration.getInvite().getBaseColorCode());
    	footerTermsText.setText(valuesProvider.getTermsLinkText());
		footerTermsText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				delegate.onTermsClick();
			}
		});
    }
    
    protected void setupHeader(final IConfiguration configuration) {
	}
	
	
	/**
	 * Used on the first render only. getUIElements has to run first because every later step
	 * writes to the fields it fills.
	 */
	protected void setupUIElements() {
		getUIElements();
		final DisplayUtil displayUtil = new DisplayUtil(delegate.getResources().getDisplayMetrics());

		logo.setContentDescription(valuesProvider.getCustomLogoDescription());

		//sets the title to empty
		delegate.setTitle(valuesProvider.getEmptyString());

		// An empty or missing configured logo falls back to exp_custom_logo.png. If loading still
		// fails, the logo view is hidden.
		String logoFileName = configuration.getInvite().getLogo();
		if (logoFileName == null || logoFileName.length() == 0) {
			logoFileName = "exp_custom_logo.png";
		}

		// requireNonNull throws if the class has no class loader, rather than passing null into
		// loadBitmap.
		Bitmap logoBitmap = loadBitmap(logoFileName, Objects.requireNonNull(getClass().getClassLoader()), delegate);

		if (logoBitmap == null) {
			//if no logo could be loaded, dont show anything
			logo.setVisibility(View.GONE);
		} else {
			logo.setVisibility(View.VISIBLE);
			logo.setImageBitmap(logoBitmap);
		}

		//sets the main title
		titleText.setText(valuesProvider.getInviteTitle());

		setupHeader(configuration);
		addInviteBody(configuration);
		addInviteButtons(configuration);
		setupButtons(displayUtil);
		setupFooter();

		// Accessibility traversal reaches the X button after the terms link.
		ViewCompat.setAccessibilityDelegate(buttonX, new AccessibilityDelegateCompat(){
		    @Override
		    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
		        info.setTraversalAfter(footerTermsText);
		        super.onInitializeAccessibilityNodeInfo(host, info);
		    }
		});
	}
	
	/**
	 * Passes a null window token when nothing has focus.
	 */
	private void hideKeyboard() {
		final View view = delegate.getCurrentFocus();
		final InputMethodManager imm = (InputMethodManager) delegate.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view == null ? null : view.getWindowToken(), 0);
		}
	}
	
	/**
	 * Reads a boolean resource from the core module, so the answer follows the resource qualifiers
	 * of the current configuration.
	 */
	private boolean isTablet() {
		return delegate.getResources().getBoolean(com.calbeno.xm.sdk.core.R.bool.isTablet);
	}
	
	/**
	 * Makes the content invisible and hides the outer X. After 500 ms it runs refreshContents,
	 * whose setupButtons shows the correct X again, and then fades the content from alpha 0 to 1
	 * over 500 ms with deceleration.
	 */
	private void fadeInContents() {
		
		final View contents = delegate.findViewById(R.id.EXP_invite_content_container);
		contents.setAlpha(0f);

		buttonX.setVisibility(View.GONE);
		
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			public void run() {	
				refreshContents();
				
		        long duration=500;
		        
		    	AnimationSet animSet = new AnimationSet(false);
		    	Animation fadeIn = new AlphaAnimation(0f, 1f);

		    	fadeIn.setInterpolator(new DecelerateInterpolator());
		    	fadeIn.setDuration(duration);
		    	animSet.addAnimation(fadeIn);
				
				contents.setAnimation(animSet);
				contents.setAlpha(1f);
			}
			
		}, 500);
	}
	
	
	// This will resize the invite layout based on the device's size and the scale of the specified invite.
	// Returns true if layout size changed and false if it didn't.
	private boolean updateInviteLayout() {
		
		// Cast to MarginLayoutParams so the logo holder's top margin can be set. The logo holder's
		// parent must therefore supply margin-capable params.
		final ViewGroup.MarginLayoutParams inviteContainerParams = (ViewGroup.MarginLayoutParams) logoHolder.getLayoutParams();
		
		View inviteAreaLayout = delegate.findViewById(R.id.EXP_invite_area);
		ViewGroup.LayoutParams inviteAreaLayoutParams = inviteAreaLayout.getLayoutParams();
		 
		 // Clone layout params because we'll use them to compare whether the size changed or not
		ViewGroup.LayoutParams originalInviteAreaLayoutParams = new ViewGroup.LayoutParams(inviteAreaLayoutParams);
		
		// In the non-full-screen case the invite area wraps its content, and the logo holder is
		// pushed down by half its own height: a height of 120 px gives a top margin of 60.
		if (!canFullScreen()) {
			 inviteContainerParams.topMargin = (int) (inviteContainerParams.height / 2.0f);
			 inviteAreaLayoutParams.height =  ViewGroup.LayoutParams.WRAP_CONTENT;
	 		 inviteAreaLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			final boolean isTablet = isTablet();
			DisplayMetrics dm = new DisplayMetrics();
			delegate.getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			// Full-screen size comes from the shorter screen side. A phone at 1080x1920 gets 1080
			// wide and 1920 high (the full height). A tablet at 1600x2560 gets 1600*0.8 = 1280
			// wide and 1280*1.1 = 1408 high.
			float scale = isTablet ? 0.8f : 1.0f;
			
			final int width = (int)(Math.min(dm.heightPixels,dm.widthPixels) * scale);
			int height = isTablet ? (int) (width * 1.1f) : dm.heightPixels;
			
			inviteContainerParams.topMargin = 0;
			
			inviteAreaLayoutParams.height = height;
			inviteAreaLayoutParams.width = width;
		}
		
		logoHolder.setLayoutParams(inviteContainerParams);
		inviteAreaLayout.setLayoutParams(inviteAreaLayoutParams);
		
		// Only return false when invite layout doesn't change
		return inviteAreaLayoutParams.height != originalInviteAreaLayoutParams.height ||
				inviteAreaLayoutParams.width != originalInviteAreaLayoutParams.width;
	}
}
