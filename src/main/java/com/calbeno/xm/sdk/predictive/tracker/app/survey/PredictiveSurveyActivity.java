/*
 * Adds Predictive's shown and completion tracking to SurveyActivity. The first page loaded without
 * an error reports the survey as shown. Polling on the main thread then checks the web view's URL
 * every half second until a thank-you path appears. thankYouShown and the inherited
 * surveyCompleted end the polling and let completion happen once, and onDestroy drops all pending
 * callbacks.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.survey;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;

import java.util.Locale;

/**
 * The full screen survey that Predictive opens when an invite is accepted. The survey's thank-you
 * page is recognised by its URL: a path containing "thankyou" (letters only, any case, so
 * "/thank-you" and "/ThankYou.html" count). Once it is shown the survey counts as completed and
 * closes after the measure's auto close delay (negative: stays open); done or back before it
 * aborts the survey.
 */
public class PredictiveSurveyActivity extends SurveyActivity {
    private static final long URL_CHECK_INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable periodicUrlCheck = this::checkUrlPeriodically;
    /**
     * Set on the thank-you page; afterwards done and back complete the survey instead of aborting
     * it.
     */
    private boolean thankYouShown = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Raised while the survey is in the foreground and lowered again in onPause.
        TrackingContext.getInstance().setSurveyActivityInitiated(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TrackingContext.getInstance().setSurveyActivityInitiated(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels both the URL checks and a pending auto close.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void takeProductSpecificActionForPageLoad(String url) {
        // The first page loaded without an error is the survey.
        if (!surveyPresented && !webViewErrorThrown) {
            surveyPresented = true;
            TrackingContext.getInstance().onSurveyShown(measureConfiguration);
        }
    }

    @Override
    protected void startCheckingUrlPeriodically() {
        handler.postDelayed(periodicUrlCheck, URL_CHECK_INTERVAL_MILLIS);
    }

    @Override
    protected void onThankYouPagePresented(boolean allowAutoClose) {
        thankYouShown = true;
        // The delay is in seconds: 5 gives 5000 ms; -1 gives -1000, so there is no timed close; 0
        // closes on the next main-thread turn.
        long autoCloseDelayMillis = measureConfiguration.getAutoCloseDelay() * 1000L;
        if (allowAutoClose && autoCloseDelayMillis >= 0L) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    surveyCompleted();
                }
            }, autoCloseDelayMillis);
        }
    }

    @Override
    protected void onDoneClicked() {
        cleanUp();
        if (thankYouShown) {
            surveyCompleted();
        } else {
            surveyAborted();
        }
    }

    static boolean isThankYouUrl(String url) {
        final String path = url == null ? null : Uri.parse(url).getPath();
        // Only the path is tested: '/thank_you/page' becomes 'thankyoupage' and matches, while a
        // thankyou query parameter or a null URL gives false.
        return path != null && path.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "").contains("thankyou");
    }

    private void checkUrlPeriodically() {
        // Returning without reposting ends the loop.
        if (thankYouShown || surveyCompleted || isFinishing()) {
            return;
        }
        if (isThankYouUrl(webView.getUrl())) {
            onThankYouPagePresented(true);
        } else {
            handler.postDelayed(periodicUrlCheck, URL_CHECK_INTERVAL_MILLIS);
        }
    }

    /**
     * Records the completion once and closes the survey.
     */
    private void surveyCompleted() {
        // Guards against the timer and the done button both completing.
        if (!surveyCompleted) {
            surveyCompleted = true;
            TrackingContext.getInstance().completeSurvey();
            finish();
        }
    }
}
