/*
 * Loads a measure's survey into a web view and turns the outcome into tracking calls. onCreate
 * reads the configuration, builds the layout and checks the network and the URL; it then loads the
 * page and starts the subclass's polling. After that, SurveyWebViewClient keeps each page's markup
 * and forwards page loads and main-frame errors. The flags are shared with subclasses:
 * webViewErrorThrown allows one error dialog, and surveyCompleted turns a later abort into
 * nothing. The done and dialog paths run cleanUp before closing.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.survey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.configuration.PersistedCpps;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.environment.AbstractBaseEnvironment;
import com.calbeno.xm.sdk.common.environment.Environment;
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event;
import com.calbeno.xm.sdk.common.ui.webView.CalbenoWebViewLayout;
import com.calbeno.xm.sdk.common.utils.Util;
import com.calbeno.xm.sdk.common.utils.valuesProvider.ValuesProvider;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Presents a measure's survey in a web view. The measure configuration comes in the
 * MEASURE_CONFIG extra; the page is the measure's survey URL with the persisted custom parameters
 * and the measure's parameters as query parameters. Subclasses decide when the survey counts as
 * shown and completed through the product-specific hooks.
 */
public abstract class SurveyActivity extends Activity {
    /**
     * Intent extra holding the (Serializable) MeasureConfigurationInternal of the survey.
     */
    public static final String MEASURE_CONFIG = "MEASURE_CONFIG";

    /**
     * Script whose result is the page's markup, kept in surveyHtml after each page load.
     */
    private static final String PAGE_HTML_SCRIPT = "document.documentElement.outerHTML";

    /**
     * Assigned by setLayout; onCreate installs the client right after, so an override must set it.
     */
    protected WebView webView;
    /**
     * Markup of the last loaded page, or null before the first page finishes.
     */
    protected String surveyHtml;
    /**
     * Read once in onCreate; the URL building and the subclass hooks depend on it.
     */
    protected MeasureConfigurationInternal measureConfiguration;
    /**
     * Localized titles, messages and button text for the error dialogs.
     */
    protected ValuesProvider stringsProvider;

    /**
     * Set once the survey page has been reported as shown.
     */
    protected boolean surveyPresented = false;
    /**
     * Set once the survey has been recorded as completed.
     */
    protected boolean surveyCompleted = false;
    /**
     * Set when the survey page failed to load.
     */
    protected boolean webViewErrorThrown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An extra of another type makes the cast fail.
        measureConfiguration = (MeasureConfigurationInternal) getIntent().getSerializableExtra(MEASURE_CONFIG);
        stringsProvider = TrackingContext.getInstance().getStringsProvider();

        // Must come before setWebViewClient because it assigns webView.
        setLayout();
        webView.setWebViewClient(new SurveyWebViewClient());

        // Tested before building the URL; when offline nothing is loaded and the activity waits on
        // the error dialog.
        if (!isNetworkAvailable()) {
            reportError(stringsProvider.getSurveyRequestNotSentTitle(), stringsProvider.getSurveyRequestNotSentMessage(), Event.REASON_NO_NETWORK);
            return;
        }

        final String surveyUrl = getSurveyUrl();
        // A blank survey URL is reported as a configuration error rather than loaded.
        if (Util.isBlank(surveyUrl)) {
            reportError(stringsProvider.getSurveyNotLoadedTitle(), stringsProvider.getSurveyNotLoadedMessage(), Event.REASON_CONFIG_ERROR);
            return;
        }

        Logging.log(Logging.LogLevel.DEBUG, LogTags.TRIGGER_CODE, "Loading survey: " + surveyUrl);
        webView.loadUrl(surveyUrl);
        // Polling starts only after a page was actually requested; both error returns skip it.
        startCheckingUrlPeriodically();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

    /**
     * Back means the same as the done button.
     */
    @Override
    public void onBackPressed() {
        onDoneClicked();
    }

    protected Activity getActivity() {
        return this;
    }

    /**
     * The measure's survey URL with the persisted custom parameters, then the measure's parameters
     * (which win on equal names), as query parameters. Entries with empty names are left out.
     * A measure without a survey URL of its own gets the environment's survey page with its survey
     * id ("sid"); returns null when there is neither.
     */
    protected String getSurveyUrl() {
        // Example: with no URL of its own, base B and survey id abc, the page becomes B?sid=abc
        // before the other parameters are appended.
        String url = measureConfiguration.getSurveyUrl();
        if (Util.isBlank(url)) {
            url = Environment.getAsString(AbstractBaseEnvironment.EnvItemTypes.CALBENO_SDK_PREDICTIVE_SURVEY_URL_BASE);
            if (Util.isBlank(url)) {
                return null;
            }
            // buildUpon keeps any query already in the base, so sid is added after it.
            url = Uri.parse(url).buildUpon().appendQueryParameter("sid", measureConfiguration.getLocalizedOrDefaultSurveyId()).build().toString();
        }

        // Insertion order sets the query order: cpps {a=1, b=2} then parameters {b=3, c=4} give
        // a=1&b=3&c=4, since replacing a key keeps its first position.
        final Map<String, String> parameters = new LinkedHashMap<>();
        final Map<String, String> cpps = PersistedCpps.load(this).getPersistedCPPs();
        if (cpps != null) {
            parameters.putAll(cpps);
        }
        parameters.putAll(measureConfiguration.getParameters());

        final Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            // Blank names are skipped, but a blank value is still appended.
            if (!Util.isBlank(parameter.getKey())) {
                builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
            }
        }
        return builder.build().toString();
    }

    /**
     * Puts the web view on screen and assigns webView. The default is the full screen layout.
     */
    protected void setLayout() {
        CalbenoWebViewLayout layout = CalbenoWebViewLayout.newInstance(this, false);
        setContentView(layout);
        webView = layout.getWebView();
    }

    /**
     * Stops the page, so no further page callbacks reach the activity.
     */
    protected void cleanUp() {
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(new WebViewClient());
        }
    }

    /**
     * Records the survey as aborted and closes it; does nothing once the survey is completed or
     * the activity is already finishing.
     */
    protected void surveyAborted() {
        if (surveyCompleted || isFinishing()) {
            return;
        }
        // The abort is reported before finish; the guard above then makes a second call do
        // nothing.
        TrackingContext.getInstance().abortSurvey();
        finish();
    }

    /**
     * The done button (and back). By default leaving before completion aborts the survey.
     */
    protected void onDoneClicked() {
        // Page callbacks are cut off first, so a page finishing during close can't still report
        // the survey as shown.
        cleanUp();
        surveyAborted();
    }

    /**
     * Called by the web view when it loads a resource.
     */
    public void onLoadResource(WebView view, String url) {
    }

    /**
     * Called with the URL of every page that finished loading.
     */
    protected abstract void takeProductSpecificActionForPageLoad(String url);

    /**
     * Called once after the survey starts loading.
     */
    protected abstract void startCheckingUrlPeriodically();

    /**
     * Hook for reaching the thank-you page; allowAutoClose tells the implementation whether it may
     * close the survey by itself.
     */
    protected abstract void onThankYouPagePresented(boolean allowAutoClose);

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network counts as unavailable.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Logs the failure as an event and shows it in a dialog; its button aborts the survey.
     */
    private void reportError(String title, String message, String reason) {
        // Set before anything else, so later main-frame errors never open a second dialog, even
        // when this call shows none.
        webViewErrorThrown = true;
        Logging.log(Logging.LogLevel.WARN, LogTags.TRIGGER_CODE, "Survey failed to show: " + reason);

        Event event = new Event(Event.EventType.SURVEY_FAILED_TO_SHOW);
        event.addProperty(Event.KEY_REASON, reason);
        EventLogger.logEvent(event);

        // The event is logged either way, but no dialog is built for an activity that is already
        // closing.
        if (isFinishing()) {
            return;
        }
        // Not cancelable, so its button, which aborts, is the only way to dismiss it.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(stringsProvider.getAlertButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same order as onDoneClicked: callbacks are cut off, then the survey is
                        // aborted.
                        cleanUp();
                        surveyAborted();
                    }
                })
                .show();
    }

    private class SurveyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // The result is the markup as a JSON string literal ("null" when there is none).
            view.evaluateJavascript(PAGE_HTML_SCRIPT, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (value != null) {
                        // Gson unescapes the literal back into the markup; the callback arrives
                        // asynchronously, so surveyHtml may update after
                        // takeProductSpecificActionForPageLoad has already run.
                        surveyHtml = new Gson().fromJson(value, String.class);
                    }
                }
            });
            // Runs for every finished page, including after an error, so subclasses must check
            // webViewErrorThrown themselves.
            takeProductSpecificActionForPageLoad(url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            // Passes each resource to the activity hook, which does nothing unless a subclass
            // overrides it.
            SurveyActivity.this.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failures of images and scripts are left to the page; only the page itself counts.
            if (request.isForMainFrame() && !webViewErrorThrown) {
                // The description is a CharSequence; String.valueOf makes it the reason text.
                reportError(stringsProvider.getSurveyNotLoadedTitle(), stringsProvider.getSurveyNotLoadedMessage(), String.valueOf(error.getDescription()));
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // As above, only the main frame's first error is reported.
            if (request.isForMainFrame() && !webViewErrorThrown) {
                // The status is appended to the reason, so a 503 gives REASON_SERVER_ERROR
                // followed by 503.
                reportError(stringsProvider.getPageNotLoadedTitle(), stringsProvider.getPageNotLoadedMessage(), Event.REASON_SERVER_ERROR + errorResponse.getStatusCode());
            }
        }
    }
}
