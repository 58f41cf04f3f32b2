package com.calbeno.xm.sdk.predictive.tracker.app.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.sdk.Predictive;
import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;
import com.calbeno.xm.sdk.common.utils.valuesProvider.ValuesProvider;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.standin.ContactService;
import com.calbeno.xm.standin.StandInServer;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactInviteTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start().useAsSdkEndpoints();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void emailGivenOnContactInviteIsSentAfterRefusedEntriesAndFailures() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Core.startWithConfigurationJSON(app, "{\"notificationType\":\"CONTACT\",\"invite\":{},\"survey\":{},"
                + "\"measures\":[{\"name\":\"Contact\",\"surveyId\":\"contact_survey\",\"pageViews\":1,\"samplingRate\":100}]}");
        // A host activity is opened before the eligibility check, so the SDK has an activity from
        // which to start the invite.
        Robolectric.buildActivity(Activity.class).setup();
        Predictive.incrementPageViews();
        Predictive.checkIfEligibleForSurvey();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, intent).setup().get();
        invite.findViewById(R.id.EXP_button_two).performClick(); // email
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the next screen fades in
        ValuesProvider strings = TrackingContext.getInstance().getStringsProvider();
        ContactService service = server.getContactService();

        // Spaces alone count as empty. The count of 1 below shows this entry never reached the
        // service.
        submit(invite, "   ");
        assertEquals(strings.getEmptyEmailMessage(), error(invite));

        submit(invite, "ann..lee@example.com"); // the service refuses what the form lets through
        assertEquals(strings.getInvalidEmailFormatMessage(), error(invite));
        // Only the refused address has been received so far.
        assertEquals(1, service.getReceived().size());

        service.setDown(true);
        submit(invite, "ann@example.com");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        service.setDown(false);

        // The alert state is cleared so the next assertion sees only a dialog raised by the
        // offline attempt.
        ShadowAlertDialog.reset();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        submit(invite, "ann@example.com");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // After the down and offline attempts the count is 2, one more than before them. The
        // tracker stays CONTACT_INVITED through the failures.
        assertEquals(2, service.getReceived().size());
        assertEquals(TrackingStates.CONTACT_INVITED, TrackingContext.getInstance().getTrackerState().getType());

        // Restores a connected WIFI network so the last submission can succeed.
        shadowOf(connectivity).setDefaultNetworkActive(true);
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        submit(invite, "ann@example.com");
        List<JsonObject> received = service.getReceived();
        // The last request received carries the typed email and the measure's surveyId.
        JsonObject sent = received.get(received.size() - 1);
        assertEquals("ann@example.com", sent.get("email").getAsString());
        assertEquals("contact_survey", sent.get("surveyId").getAsString());
        assertEquals(strings.getThankYouText(), ((TextView) invite.findViewById(R.id.EXP_textview_title)).getText().toString());
        // On success the title shows the thank-you text and the tracking state moves to
        // SURVEY_COMPLETED.
        assertEquals(TrackingStates.SURVEY_COMPLETED, TrackingContext.getInstance().getState().getState());
    }

    /** Types the contact and submits it, then waits for the answer. */
    private static void submit(InviteActivity invite, String contact) throws InterruptedException {
        ((TextView) invite.findViewById(R.id.EXP_edittext_contact_details)).setText(contact);
        invite.findViewById(R.id.EXP_button_one).performClick();
        // Up to 500 rounds of 20 ms, about 10 s, for the reply. Each round runs the main looper
        // first, so the dialog can be dismissed from there.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!invite.getIsProgressDialogShowing()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer to the submission");
    }

    private static String error(InviteActivity invite) {
        TextView error = invite.findViewById(R.id.EXP_textview_error);
        assertTrue(error.getVisibility() == View.VISIBLE);
        return error.getText().toString();
    }
}
