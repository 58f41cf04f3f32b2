/*
 * Drives the predictive survey flow end to end under Robolectric. acceptInvite starts the SDK with
 * CONFIG, counts one page view and runs the eligibility check. It then taps the first button of
 * the InviteActivity that this starts and builds the PredictiveSurveyActivity launched in turn.
 * The shadow web view only records the URLs it is asked to load, so each scenario calls the
 * activity's WebViewClient callbacks itself. It then checks which listener callbacks landed in
 * heard and which TrackingStates the TrackingContext ends in. The scenarios run in a fixed order
 * from a single test, and each starts over with acceptInvite.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.sdk.Predictive;
import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.InviteActivity;
import com.calbeno.xm.sdk.predictive.tracker.listeners.DefaultInviteListener;
import com.calbeno.xm.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PredictiveSurveyActivityTest {
    /**
     * One in-session measure for survey s1 that needs one page view, samples at 100 and has an
     * autoCloseDelay of 2. The first scenario ties itself to that 2: the activity must still be
     * open 2 s after the thank-you page and finishing by 3 s.
     */
    private static final String CONFIG = "{\"notificationType\":\"IN_SESSION\",\"customerId\":\"c1\",\"invite\":{\"baseColor\":[0,90,160]},\"survey\":{},"
            + "\"measures\":[{\"name\":\"m\",\"surveyId\":\"s1\",\"pageViews\":1,\"samplingRate\":100,\"autoCloseDelay\":2}]}";
    /**
     * Started once for the class. The survey URL the activity loads must begin with this server's
     * base URL.
     */
    private static StandInServer server;
    /**
     * Names of the listener methods the SDK called, in call order; acceptInvite clears it so each
     * scenario sees only its own calls.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Set by acceptInvite and used to read started activities and string resources.
     */
    private Application app;

    @BeforeClass
    public static void server() throws Exception {
        server = StandInServer.start().useAsSdkEndpoints();
    }

    /** Starts the SDK through Core, accepts the in-session invite and opens the survey it asks for. */
    private PredictiveSurveyActivity acceptInvite() {
        // Cleared first, so callbacks recorded by an earlier scenario cannot satisfy a later
        // assertion.
        heard.clear();
        app = RuntimeEnvironment.getApplication();
        Core.startWithConfigurationJSON(app, CONFIG);
        // Runs after the start in every scenario, so each pass through acceptInvite begins from
        // the same reset point before the single page view below is counted against the measure's
        // pageViews of 1.
        Core.resetState();
        // The survey URL is expected to carry this as plan=gold.
        Core.addCPPValue("plan", "gold");
        // A dynamic proxy stands for the listener and records the name of every method invoked on
        // it, whatever the arguments.
        Predictive.setInviteListener((DefaultInviteListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DefaultInviteListener.class}, (p, m, a) -> heard.add(m.getName())));
        Predictive.incrementPageViews();
        Predictive.checkIfEligibleForSurvey();
        // Runs whatever the eligibility check queued on the main looper, so the InviteActivity
        // start has been recorded before it is read on the next line.
        idle();
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        invite.findViewById(R.id.EXP_button_one).performClick();
        // Tapping the first invite button must start PredictiveSurveyActivity next; the assertion
        // fails with a clear message if another activity was started.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PredictiveSurveyActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PredictiveSurveyActivity.class, intent).setup().get();
    }

    /**
     * Runs the tasks due now on the main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the client the activity installed on its web view, so a test can play the web view's
     * part by calling its callbacks directly.
     */
    private static WebViewClient client(SurveyActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * Reads the current tracking state from the TrackingContext singleton.
     */
    private static TrackingStates state() {
        return TrackingContext.getInstance().getState().getState();
    }

    /** One method: the SDK keeps the first test's application in static state. */
    @Test
    public void survey() throws Exception {
        surveyLoadsWithTheCppsAndClosesCompletedAfterTheThankYouPage();
        closingBeforeTheThankYouPageAbortsTheSurvey();
        aPageThatFailsToLoadIsNotPresentedAndItsAlertAbortsTheSurvey();
    }

    private void surveyLoadsWithTheCppsAndClosesCompletedAfterTheThankYouPage() throws Exception {
        PredictiveSurveyActivity activity = acceptInvite();
        String surveyUrl = shadowOf(activity.webView).getLastLoadedUrl();
        Uri uri = Uri.parse(surveyUrl);
        // Everything before the query must be the server's survey path. For
        // "<base>/survey?sid=s1&plan=gold" the substring is "<base>/survey". A URL without '?'
        // would make indexOf return -1 and the substring throw.
        assertEquals(server.getBaseUrl() + "/survey", surveyUrl.substring(0, surveyUrl.indexOf('?')));
        assertEquals("s1", uri.getQueryParameter("sid"));
        assertEquals("gold", uri.getQueryParameter("plan"));

        // The web view's part, done here: fetch the survey page, submit its form, "load" the result.
        String page;
        // A real HTTP request to the StandInServer, made by the test because the shadow web view
        // fetches nothing.
        try (InputStream in = new URL(surveyUrl).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Captures the form's action path. The thank-you URL is built from group(1), so the
        // assertion prints the page if no action is found.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find());
        // Finishing the survey URL is what counts as presentation: both onSurveyPresented and
        // SURVEY_DISPLAYED must follow it.
        client(activity).onPageFinished(activity.webView, surveyUrl);
        assertTrue(heard.toString(), heard.contains("onSurveyPresented"));
        assertEquals(TrackingStates.SURVEY_DISPLAYED, state());

        // Reuses the survey's encoded query and adds an answer. For an action of /x and a query of
        // sid=s1&plan=gold this gives <base>/x?sid=s1&plan=gold&answer=good.
        String thankYouUrl = server.getBaseUrl() + action.group(1) + "?" + uri.getEncodedQuery() + "&answer=good";
        activity.webView.loadUrl(thankYouUrl);
        client(activity).onPageFinished(activity.webView, thankYouUrl);
        // The looper clock is advanced in two steps, first 2 s and then 1 s more, to show the
        // close waits for the auto-close delay rather than happening at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse("closes only after the auto-close delay", activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        assertTrue(heard.toString(), heard.contains("onSurveyCompleted"));
        assertEquals(TrackingStates.SURVEY_COMPLETED, state());
    }

    private void closingBeforeTheThankYouPageAbortsTheSurvey() {
        PredictiveSurveyActivity activity = acceptInvite();
        String surveyUrl = shadowOf(activity.webView).getLastLoadedUrl();
        // The survey page is finished first, so the close below happens after presentation but
        // before any thank-you page.
        client(activity).onPageFinished(activity.webView, surveyUrl);
        ArrayList<View> done = new ArrayList<>();
        // Finds the close control by its return-to-app text; get(0) throws if no view shows that
        // text.
        activity.getWindow().getDecorView().findViewsWithText(done, app.getString(R.string.EXP_Invite_ThankYouPage_ReturnToApp), View.FIND_VIEWS_WITH_TEXT);
        done.get(0).performClick();
        // Five seconds of looper time lets any delayed close run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.isFinishing());
        assertTrue(heard.toString(), heard.contains("onSurveyCancelledByUser"));
        assertFalse(heard.contains("onSurveyCompleted"));
        // A close before the thank-you page is recorded as a declined invite, not as a completion.
        assertEquals(TrackingStates.INVITE_DECLINED, state());
    }

    private void aPageThatFailsToLoadIsNotPresentedAndItsAlertAbortsTheSurvey() {
        PredictiveSurveyActivity activity = acceptInvite();
        String surveyUrl = shadowOf(activity.webView).getLastLoadedUrl();
        // A proxy request that reports itself as the main frame, returns the survey URL for getUrl
        // and returns null for every other method.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("isForMainFrame") ? true
                        : m.getName().equals("getUrl") ? Uri.parse(surveyUrl) : null);
        // The HTTP 500 arrives before onPageFinished, which is the order a failing page load
        // delivers them in.
        client(activity).onReceivedHttpError(activity.webView, request, new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        client(activity).onPageFinished(activity.webView, surveyUrl);
        // A page that reported an error must not be treated as presented, even after it finishes.
        assertFalse(heard.toString(), heard.contains("onSurveyPresented"));

        // The load error raises an alert titled EXP_WebLoadErrorTitle. Its positive button must
        // finish the activity and report the survey as cancelled.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.EXP_WebLoadErrorTitle), shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(heard.toString(), heard.contains("onSurveyCancelledByUser"));
        assertEquals(TrackingStates.INVITE_DECLINED, state());
    }
}
