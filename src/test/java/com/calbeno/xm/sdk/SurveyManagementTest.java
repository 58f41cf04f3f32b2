/*
 * Drives the SDK end to end under Robolectric against a StandInServer that is started once for the
 * class and set as the SDK's endpoints. The single test starts Core with a JSON configuration
 * holding one predictive measure and three survey management surveys, and adds a CPP. It then
 * calls SurveyManagement and reads each started activity's intent from the shadow application in
 * turn. loadedUrl builds that activity and uses findWebView to walk its view tree to the WebView,
 * whose last loaded URL is checked. The contact survey path goes further: it drives the
 * InviteActivity UI and polls the server until the posted JSON arrives.
 */
package com.calbeno.xm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.InviteActivity;
import com.calbeno.xm.sdk.predictive.tracker.app.survey.SurveyActivity;
import com.calbeno.xm.sdk.surveymanagement.survey.SMFullScreenActivity;
import com.calbeno.xm.sdk.surveymanagement.survey.SMModalActivity;
import com.calbeno.xm.standin.StandInServer;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SurveyManagementTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start().useAsSdkEndpoints(); // its threads are daemons
    }

    @Test
    public void namedSurveysBesideMeasuresOpenInTheirPresentationModeWithUrlAndCppsAndUnknownNameShowsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String base = server.getBaseUrl();
        // Feedback asks for MODAL, Checkout names no mode and is expected to open full screen, and
        // Callback is a CONTACT survey carrying group, project and campaign ids. The predictive
        // measure sits beside them, so names are looked up among several measures.
        Core.startWithConfigurationJSON(app, "{\"notificationType\":\"IN_SESSION\",\"invite\":{},\"survey\":{},"
                + "\"measures\":[{\"name\":\"Predictive\",\"surveyId\":\"p\"}],\"surveyManagement\":{\"surveys\":["
                + "{\"name\":\"Feedback\",\"url\":\"" + base + "/s/feedback\",\"presentationMode\":\"MODAL\"},"
                + "{\"name\":\"Checkout\",\"url\":\"" + base + "/s/checkout\"},"
                + "{\"name\":\"Callback\",\"notificationType\":\"CONTACT\",\"url\":\"" + base + "/s/callback\","
                + "\"groupId\":\"1\",\"projectId\":\"2\",\"campaignId\":\"3\"}]}}");
        Core.addCPPValue("customer", "42");
        // Idling the main looper runs whatever work Core posted to the main thread during start
        // before any survey is requested.
        shadowOf(Looper.getMainLooper()).idle();

        SurveyManagement.showSurveyForName("Feedback");
        // getNextStartedActivity removes the intent it returns, so each call yields the activity
        // started by the call just before it.
        Intent modal = shadowOf(app).getNextStartedActivity();
        assertEquals(SMModalActivity.class.getName(), modal.getComponent().getClassName());
        Uri loaded = Uri.parse(loadedUrl(SMModalActivity.class, modal));
        // Clearing the query strips the appended CPPs so that only the path is compared. For
        // example, a loaded base/s/feedback?customer=42 reduces to base/s/feedback, and customer
        // is then read back as 42.
        assertEquals(base + "/s/feedback", loaded.buildUpon().clearQuery().build().toString());
        assertEquals("42", loaded.getQueryParameter("customer"));

        SurveyManagement.showSurveyForName("Checkout");
        Intent fullScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(SMFullScreenActivity.class.getName(), fullScreen.getComponent().getClassName());
        // Only the part up to '?' is fixed, because the query carries the CPPs.
        assertTrue(loadedUrl(SMFullScreenActivity.class, fullScreen).startsWith(base + "/s/checkout?"));

        // A named survey can also be shown as an invite. The intent carries the measure
        // configuration under SurveyActivity.MEASURE_CONFIG, and its name must be the one
        // requested.
        SurveyManagement.showInviteForName("Checkout");
        Intent invite = shadowOf(app).getNextStartedActivity();
        assertEquals(InviteActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("Checkout", ((MeasureConfigurationInternal) invite
                .getSerializableExtra(SurveyActivity.MEASURE_CONFIG)).getName());

        // Debug logging is switched on so that the refusal reason reaches ShadowLog. The log is
        // cleared so that only messages from the two calls below are counted.
        Core.setDebugLogEnabled(true);
        ShadowLog.clear();
        SurveyManagement.showSurveyForName("Nope");
        SurveyManagement.showInviteForName("Nope");
        assertNull(shadowOf(app).getNextStartedActivity());
        long reasons = ShadowLog.getLogs().stream().filter(l -> l.msg.contains("No measure named Nope")).count();
        // Each unknown-name call must log the reason once, giving 2, and neither may start an
        // activity.
        assertEquals(2, reasons);

        // A contact survey, known to the contact service by its ids, takes an email with the CPPs.
        SurveyManagement.showInviteForName("Callback");
        // setup takes the activity through create, start and resume, so its views exist before
        // they are clicked.
        InviteActivity contact = Robolectric.buildActivity(InviteActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        contact.findViewById(R.id.EXP_button_two).performClick(); // email
        // Advancing the looper by one second lets delayed UI work that follows choosing email run
        // before the address is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((TextView) contact.findViewById(R.id.EXP_edittext_contact_details)).setText("ann@example.com");
        contact.findViewById(R.id.EXP_button_one).performClick();
        // Polls up to 500 times with 20 ms sleeps, about 10 seconds, until the server has a
        // request and the progress dialog is gone. The main looper is idled each round so that
        // main-thread callbacks of the send can run.
        for (int i = 0; i < 500 && (server.getContactService().getReceived().isEmpty() || contact.getIsProgressDialogShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // If the loop ran out with nothing received, get(0) throws instead of asserting.
        JsonObject sent = server.getContactService().getReceived().get(0);
        assertEquals("42", sent.getAsJsonObject("cpps").get("customer").getAsString());
        // The title switching to the strings provider's thank-you text shows the send was handled
        // as a success.
        assertEquals(TrackingContext.getInstance().getStringsProvider().getThankYouText(),
                ((TextView) contact.findViewById(R.id.EXP_textview_title)).getText().toString());
    }

    /**
     * Sets up the activity from the started intent and returns the URL its WebView last loaded.
     */
    private static String loadedUrl(Class<? extends SurveyActivity> type, Intent intent) {
        SurveyActivity activity = Robolectric.buildActivity(type, intent).setup().get();
        return shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl();
    }

    /**
     * Searches depth first and returns the first WebView found, which is the view itself if it is
     * one. The loop condition checks instanceof ViewGroup before every cast, so a leaf that is not
     * a WebView skips the loop and gives null.
     */
    public static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
