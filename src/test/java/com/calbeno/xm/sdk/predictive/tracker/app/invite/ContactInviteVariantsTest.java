/*
 * Checks that pressing back on the email form of two contact invite variants returns to that
 * variant's own intro. For the email-only variant, the screen must not become the choice between
 * text and email. For the re-contact variant, the email form must also close the activity after a
 * successful submission. chooseEmailThenGoBack opens the email form from the intro, presses back
 * and checks that the form is gone. Each move waits one second for the screen transition.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.sdk.Predictive;
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.state.InviteStateType;
import com.calbeno.xm.standin.ContactService;
import com.calbeno.xm.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ContactInviteVariantsTest {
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
    public void backFromEmailFormReturnsToTheVariantsOwnIntro() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Core.startWithConfigurationJSON(app, "{\"notificationType\":\"CONTACT\",\"emailOnlyContactNotification\":true,"
                + "\"invite\":{},\"survey\":{},\"measures\":[{\"name\":\"Contact\",\"surveyId\":\"s1\",\"pageViews\":1}]}");
        Robolectric.buildActivity(Activity.class).setup();
        Predictive.incrementPageViews();
        Predictive.checkIfEligibleForSurvey();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The configuration's emailOnlyContactNotification flag makes the first started invite
        // open on the email-only intro.
        assertEquals(InviteStateType.CONTACT_EMAIL_ONLY_INTRO, intent.getSerializableExtra("STATE_TYPE"));

        // Email-only: back from the email form shows the email-only intro, not the text-or-email choice.
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, intent).setup().get();
        chooseEmailThenGoBack(invite);
        // If the SMS caption is missing, the screen shown is not the choice between text and
        // email.
        assertNull(invite.findViewById(R.id.EXP_button_sms_caption));
        assertFalse(invite.isFinishing());

        // Re-contact: back leads to the re-contact intro, whose email form then closes on success.
        TrackingContext.getInstance().launchREContactInvitation(
                (MeasureConfigurationInternal) intent.getSerializableExtra("MEASURE_CONFIG"));
        InviteActivity reContact = Robolectric.buildActivity(InviteActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        chooseEmailThenGoBack(reContact);
        // On the re-contact intro, button one opens the email form again after the first trip
        // there and back.
        reContact.findViewById(R.id.EXP_button_one).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((TextView) reContact.findViewById(R.id.EXP_edittext_contact_details)).setText("bo@example.com");
        reContact.findViewById(R.id.EXP_button_one).performClick();
        // Polls for up to 500 rounds of 20 ms, about 10 s, until the activity finishes after the
        // submission.
        for (int i = 0; i < 500 && !reContact.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(reContact.isFinishing());
        // Index 0 is used because this is the only submission made against the class's server.
        assertEquals("bo@example.com", server.getContactService().getReceived().get(0).get("email").getAsString());
    }

    private static void chooseEmailThenGoBack(InviteActivity invite) {
        // On these intros, email is the first button.
        invite.findViewById(R.id.EXP_button_one).performClick(); // email
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(invite.findViewById(R.id.EXP_edittext_contact_details));
        invite.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(invite.findViewById(R.id.EXP_edittext_contact_details));
    }
}
