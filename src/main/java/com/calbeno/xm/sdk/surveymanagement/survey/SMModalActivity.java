package com.calbeno.xm.sdk.surveymanagement.survey;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.ExceptionEvent;
import com.calbeno.xm.sdk.common.ui.webView.CalbenoWebViewLayout;
import com.calbeno.xm.sdk.core.R;
import com.calbeno.xm.sdk.surveymanagement.listener.KeyboardVisibilityListener;
import com.calbeno.xm.sdk.surveymanagement.util.LayoutAdjuster;

/**
 * Class for a high context modal survey activity exclusive to survey management
 */
public class SMModalActivity extends SMBaseActivity implements View.OnClickListener, View.OnTouchListener,
        KeyboardVisibilityListener {

    /**
     * The close button in the modal dialog close the activity
     */
    private Button closeButton;
    /**
     * -1 means no value recorded. Both are reset on every resource load.
     */
    private float savedScrollY = -1;
    private float lastTouchY = -1;
    private float density;

    /**
     * A helper method to convert a float to an integer value
     * @param floatVal the float value
     * @return the scroll offset in pixels, or 0 if there is none
     */
    private int toScrollPixels(float floatVal) {
        if (floatVal > 0) {
            // Adds 48 dp in pixels. With density 2.0 a shift of 100 becomes 196. A shift of 0 or
            // less gives 0, which means no scroll.
            floatVal += (48f * density);
            if (floatVal > 0) {
                return (int) floatVal;
            }
        }
        return 0;
    }

    /**
     * A function to retrieve if a scroll to was triggered
     * @return a float representing the y coordinates where the scroll occurred
     */
    private float getKeyboardShift() {
        // Get the height of the web view
        float height = webView.getHeight();

        // Only a touch lower than the current web view height produces a shift, and a saved scroll
        // position takes precedence. With no saved scroll, a touch at 900 and a height of 700 give
        // 200.
        if ((savedScrollY > -1) && (lastTouchY > height)) {
            // The user scrolled and clicked the edittext.
            return savedScrollY;
        } else if (lastTouchY > height) {
            // Just the edittext click
            return lastTouchY - height;
        }

        return 0;
    }

    /**
     * A function to handle click on the close button and close the dialog
     */
    private void onCloseButtonPressed() {
        closeRequested();
    }

    /**
     * Perform a click action based on the element clicked
     * @param view The UI element triggered on click
     */
    @Override
    public void onClick(View view) {
        // Check for click on Close button
        if (view == closeButton) {
            onCloseButtonPressed();
        }
    }

    /**
     * This method is called when activity is created. Keep this method lightweight.
     *
     * @param savedInstanceState saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced only when landscape is not configured and the device is not a tablet.
        if (!CoreContext.getInstance(this).getConfiguration().getSupportLandscape()
                && !CoreContext.getInstance().getIsTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Adjust layout properties
        View expressionSurveyActivityRootView = getActivity().getWindow().getDecorView().getRootView();
        new LayoutAdjuster().adjust(this, expressionSurveyActivityRootView);
        DisplayMetrics displayMetrics = expressionSurveyActivityRootView.getResources().getDisplayMetrics();
        // Kept for toScrollPixels. It stays 0 until this point in onCreate.
        density = displayMetrics.density;
    }

    /**
     * Resets the engaged coordinates upon completing a resource load.
     * @param view The WebView currently loading the resource
     * @param url The url being loaded
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        // Coordinates recorded on the previous content no longer apply, so any resource load
        // clears them.
        lastTouchY = -1;
        savedScrollY = -1;
    }

    /**
     * Handles setting of the last engaged coordinates for later use in re-adjusting the viewport to keep focus when
     * keyboard is resized.
     * @param v The view that is touched
     * @param event A touch event from @see MotionEvent
     * @return Abstract value as result of touch
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The first pointer's Y is recorded on every touch. The scroll position is saved only
        // while moving.
        lastTouchY = event.getY(0);
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            savedScrollY = webView.getScrollY();
        }

        // Returning false leaves the event unconsumed, so the web view still scrolls and handles
        // taps.
        return false;
    }

    /**
     * Bouces the the web view after any keyboard triggered resize to focus on last engaged coordinates
     * @param isVisible If the visibility was triggered or not
     */
    @Override
    public void onVisibilityChanged(boolean isVisible) {
        // Errors are logged, not rethrown; if the adjustment fails, the layout stays as it is.
        try {
            // If a touch point was recorded
            if (isVisible && (lastTouchY > -1)) {
                int scrollHeight = toScrollPixels(getKeyboardShift());

                if (scrollHeight > 0) {
                    Logging.alwaysLog(Logging.LogLevel.DEBUG, LogTags.SM_MODAL,
                            String.format("Keyboard Detected. Scrolling to previous position: %s", scrollHeight));

                    // Scroll the view back up to the same position as before submission
                    webView.scrollTo(0, scrollHeight);
                }
            }
        } catch (Exception e) {
            // In case of any error, there is no impact on other core sdk functionality.
            // This is the delta added just for the web view layout adjustments.
            EventLogger.logEvent(new ExceptionEvent(e, false));
        }
    }

    /**
     * Setup of layout views for the Expression Survey Activity when presented in a modal
     */
    @Override
    protected void setLayout() {
        // Inflate CalbenoWebViewLayout view - this will create a web view container plus close 'x' button
        CalbenoWebViewLayout calbenoWebViewLayout = CalbenoWebViewLayout.newInstance(this, true);
        setContentView(R.layout.exp_sm_modal);
        ViewGroup modalLayout = findViewById(R.id.EXP_sm_modal_webview_placeholder);
        modalLayout.addView(calbenoWebViewLayout);

        // webView has to be assigned before the touch listener is attached below.
        webView = calbenoWebViewLayout.getWebView();

        // Locate close 'x' button
        closeButton = findViewById(R.id.EXP_button_x);

        // Tap listener for close button to invoke onCloseButtonPressed to close the dialog
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        webView.setOnTouchListener(this);
    }
}
