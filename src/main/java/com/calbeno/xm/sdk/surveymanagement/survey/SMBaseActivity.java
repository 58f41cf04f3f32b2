package com.calbeno.xm.sdk.surveymanagement.survey;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.enums.SdkEventType;
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.interfaces.WebSdkInterfaceListener;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.app.survey.SurveyActivity;

import java.util.regex.Pattern;

/**
 * The base activity for facilitating the task of presenting a survey delivered through Survey Management
 */
public class SMBaseActivity extends SurveyActivity implements WebSdkInterfaceListener {

    protected boolean thankYouShown = false;
    /**
     * The same Runnable instance is posted and removed, so removeCallbacks with it cancels exactly
     * the pending periodic checks.
     */
    private final Runnable periodicUrlCheck = this::checkUrlPeriodically;
    /**
     * Bound to the main looper, so delayed checks and the auto close run on the UI thread, where
     * finish() is called.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SMBaseActivity() {
        super();
        // Each instance receives SDK events from construction until onDestroy unregisters it.
        CoreContext.getInstance().registerSdkEventListener(this);
    }

    /**
     * Check whether HTML content contains the thank you page input used to track submit events.
     * @param html The HTML content to check
     * @return {@code true} if the HTML contains the hidden input or {@code false} if it doesn't
     */
    private boolean containsThankYouMarkup(final String html) {
        if (html == null || html.isEmpty()) {
            return false;
        }
        // Lookaheads let the attributes appear in any order: type hidden, id and name
        // CurrentPageId, and a value from the list or starting with "end". The match is
        // case-insensitive.
        final String REGEX = "<input\\s(?=[^>]*\\btype=\"hidden\")(?=[^>]*\\bid=\"CurrentPageId\")"
                        + "(?=[^>]*\\bname=\"CurrentPageId\")"
                        + "(?=[^>]*\\bvalue=\"(submit|branchedout|quotareached|end[^\"]*|save|closed|completedresponse|"
                        + "javascriptrequired)\")"
                        + "[^>]*>";
        final Pattern PATTERN = Pattern.compile(REGEX, Pattern.CASE_INSENSITIVE);
        return PATTERN.matcher(html).find();
    }

    /**
     * Get the amount of time the survey should remain present after submit
     * @return the auto close delay in seconds
     */
    private int getAutoCloseDelay() {
        return measureConfiguration.getAutoCloseDelay();
    }

    /**
     * Get the amount of time the survey should remain present after submit
     * @return the auto close delay in milliseconds
     */
    private long getAutoCloseDelayMillis() {
        // Converts seconds to milliseconds in long arithmetic, e.g. 5 becomes 5000.
        return getAutoCloseDelay() * 1000L;
    }

    /**
     * Once the close action has been made, a few operations should be performed before closing the dialog
     */
    protected void closeRequested() {
        // Cleanup runs first. A thank you page seen earlier or found in the current HTML counts as
        // completion, anything else as abort.
        cleanUp();
        if (isThankYouPage(surveyHtml)) {
            surveyCompleted();
            return;
        }
        surveyAborted();
    }

    /**
     * Get the url configured for the survey
     * @return Return the Survey URL configured
     */
    @Override
    protected String getSurveyUrl() {
        return measureConfiguration.getSurveyUrl();
    }

    /**
     * Check whether the currently presented page is the survey's thank you page
     * @param html The html content to check
     * @return {@code true} if it is a thank you page or {@code false} it is not
     */
    protected boolean isThankYouPage(final String html) {
        // Once a thank you page has been seen, later pages count as completed even if their HTML
        // lacks the marker.
        if (thankYouShown) {
            return true;
        }
        return containsThankYouMarkup(html);
    }

    /**
     * On destroy, the survey activity unregister the current instance from web sdk listeners
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CoreContext.getInstance().unregisterSdkEventListener(this);
        // The periodic check and an auto close posted in onThankYouPagePresented are both
        // cancelled here.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Tracking any on pause event and set the tracking to isSurveyActivityInitiated = false
     */
    @Override
    protected void onPause() {
        super.onPause();
        TrackingContext.getInstance().setSurveyActivityInitiated(false);
    }

    /**
     * Tracking any on resume event and set the tracking to isSurveyActivityInitiated = true
     */
    @Override
    protected void onResume() {
        super.onResume();
        TrackingContext.getInstance().setSurveyActivityInitiated(true);
    }

    @Override
    public void onStateChangeRequested(SdkEventType eventType) {
        if (eventType == SdkEventType.SurveyCompleted) {
            TrackingContext.getInstance().onSurveyCompleted(measureConfiguration);
            // A SurveyCompleted event is tracked and then handled like a thank you page with auto
            // close allowed.
            onThankYouPagePresented(true);
        }
    }

    /**
     * A method to track any action related to the survey displaying a thank you page
     * @param allowAutoClose whether the survey should be closed automatically after the auto close delay
     */
    @Override
    protected void onThankYouPagePresented(boolean allowAutoClose) {
        thankYouShown = true;

        long autoCloseDelay = getAutoCloseDelayMillis();

        // A zero delay still posts and closes on the next pass of the main loop. A negative delay
        // turns auto close off.
        if (autoCloseDelay >= 0L && allowAutoClose) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    surveyCompleted();
                }
            }, autoCloseDelay);
        }
    }

    @Override
    protected void startCheckingUrlPeriodically() {
        // Runs the first check immediately; later checks are posted by the check itself.
        checkUrlPeriodically();
    }

    /**
     * Method triggered by auto close delay to finish the activity and tracks the finish action
     */
    protected void surveyCompleted() {
        // Tracking and finish() run only once, even when both auto close and a close request
        // arrive.
        if(!surveyCompleted) {
            TrackingContext.getInstance().completeSurvey();
            surveyCompleted = true;
            finish();
        }
    }

    /**
     * Takes product specific action following Webview's onPageFinished callback.
     * @param url the page URL from Webview onPageFinished callback.
     */
    @Override
    protected void takeProductSpecificActionForPageLoad(final String url) {
        // Only the first load of a URL containing the configured URL, with no web view error,
        // reports the survey as shown.
        if (url.contains(measureConfiguration.getUrl()) && !webViewErrorThrown && !surveyPresented) {
            surveyPresented = true;
            TrackingContext.getInstance().onSurveyShown(measureConfiguration);
        }
    }

    private void checkUrlPeriodically() {
        // Polling stops once a thank you page has been shown or the survey has completed.
        if (!thankYouShown && !surveyCompleted) {
            if (surveyHtml != null && isThankYouPage(surveyHtml)) {
                onThankYouPagePresented(true);
                // No use in checking any more
                handler.removeCallbacks(periodicUrlCheck);
            }
            // Check every 500 ms until thank you page is loaded
            handler.postDelayed(periodicUrlCheck, 500);
        }
    }

    /**
     * Provide product specific behaviour on completing load of a resource
     * @param view The WebView currently loading the resource
     * @param url The url being loaded
     */
    @Override
    public void onLoadResource(WebView view, String url) {}

    /**
     * Invoked when a new event is received from the front end web page.
     * @param eventType The event type.
     */
    @Override
    public void onWebSDKEventReceived(SdkEventType eventType) {}
}
