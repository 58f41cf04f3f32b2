/*
 * Walks a contact-mode invite to the text option and checks the country-code spinner built from
 * surveyManagement.countryCodes, with defaultCountryCode preselected. The test then enters a
 * number and sends it, polls the StandInServer's ContactService until a request arrives, and
 * checks the mobile, country code and campaign id it received.
 */
package com.calbeno.xm.sdk.surveymanagement.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.sdk.SurveyManagement;
import com.calbeno.xm.sdk.predictive.R;
import com.calbeno.xm.sdk.predictive.tracker.app.invite.InviteActivity;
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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SMContactInfoTextViewTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start().useAsSdkEndpoints();
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server after the class, so the server does not outlive these tests.
        server.stop();
    }

    @Test
    public void textScreenOffersTheConfiguredCountryCodesAndSendsTheSelectedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // defaultCountryCode "0044" matches the UK entry, so that entry is selected. The code
        // "0044" is shown as "+44" both in the label and in the request sent.
        Core.startWithConfigurationJSON(app, "{\"notificationType\":\"CONTACT\",\"invite\":{},\"surveyManagement\":{"
                + "\"defaultCountryCode\":\"0044\",\"countryCodes\":[{\"label\":\"US\",\"code\":\"1\"},{\"label\":\"UK\",\"code\":\"0044\"}],"
                + "\"surveys\":[{\"name\":\"Feedback\",\"url\":\"" + server.getBaseUrl() + "/survey\",\"surveyId\":\"fb\","
                + "\"groupId\":\"g1\",\"campaignId\":\"c1\",\"projectId\":\"p1\"}]}}");
        SurveyManagement.showInviteForName("Feedback");
        shadowOf(Looper.getMainLooper()).idle();
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        invite.findViewById(R.id.EXP_button_one).performClick(); // text
        // A second of looper time lets the switch to the text screen complete before its views are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Spinner codes = invite.findViewById(R.id.EXP_spinner_country_codes);
        assertEquals(View.VISIBLE, codes.getVisibility());
        // Both configured entries are offered, and the default is selected rather than the first
        // entry.
        assertEquals(2, codes.getCount());
        assertEquals("UK (+44)", codes.getSelectedItem());

        ((TextView) invite.findViewById(R.id.EXP_edittext_contact_details)).setText("20 7946 0958");
        // On the text screen the same first button sends the contact details.
        invite.findViewById(R.id.EXP_button_one).performClick();
        ContactService service = server.getContactService();
        // The request is handled on the server's own threads. The loop polls for up to 500 × 20 ms
        // = 10 s, running main-looper tasks between sleeps so the SDK's main-thread steps can
        // proceed.
        for (int i = 0; i < 500 && service.getReceived().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Throws if nothing arrived within the 10 s.
        JsonObject sent = service.getReceived().get(0);
        assertEquals("20 7946 0958", sent.get("mobile").getAsString());
        assertEquals("+44", sent.get("countryCode").getAsString());
        // The campaign id comes from the survey's configured campaignId.
        assertEquals("c1", sent.get("campaignId").getAsString());
    }
}
