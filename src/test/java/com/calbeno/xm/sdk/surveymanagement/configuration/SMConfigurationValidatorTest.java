/*
 * Checks the survey-management configuration rules in two ways. Starting Core with a survey that
 * has no url must report INVALID_CONFIGURATION to the SDK listener, log the missing field and
 * start no activity. SMConfigurationValidator.validate is also called directly on JSON built by
 * config(). It must refuse a missing or placeholder notificationType, a rulesEngine section, and
 * contact surveys without group, campaign and project ids.
 */
package com.calbeno.xm.sdk.surveymanagement.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.sdk.SurveyManagement;
import com.calbeno.xm.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SMConfigurationValidatorTest {
    /**
     * A minimal survey entry, with a name and a url, that the validator accepts on its own.
     */
    private static final String SURVEY = "{\"name\":\"Feedback\",\"url\":\"http://127.0.0.1/s/1\"}";
    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.start().useAsSdkEndpoints(); // its threads are daemons
    }

    @Test
    public void refusedConfigurationFailsTheStartAndShowsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> failures = new ArrayList<>();
        // Records each callback as one string, so a single list comparison proves the failure was
        // the only callback and no start was reported.
        Core.setSDKListener(new Core.CalbenoSDKListener() {
            public void onSDKStarted() { failures.add("started"); }
            public void onSDKStarted(Core.CalbenoError error, String message) { failures.add("started " + error); }
            public void onSDKFailedToStart(Core.CalbenoError error, String message) { failures.add(error.name()); }
        });
        // Cleared so assertLogged sees only the logs from this start.
        ShadowLog.clear();
        Core.startWithConfigurationJSON(app, "{\"notificationType\":\"IN_SESSION\","
                + "\"surveyManagement\":{\"surveys\":[{\"name\":\"Feedback\"}]}}");
        // Asking for the survey after a refused start must start nothing, even once the main
        // looper has run what was queued.
        SurveyManagement.showSurveyForName("Feedback");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("INVALID_CONFIGURATION"), failures);
        assertLogged("Survey management module will not start. Required configuration field is missing: url");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusesMissingFieldsPlaceholdersAndRulesEngineAndContactSurveysWithoutIds() {
        SMConfigurationValidator validator = new SMConfigurationValidator();
        assertTrue(validator.validate(config("\"IN_SESSION\"", SURVEY)));
        // The same survey is refused when notificationType is absent.
        assertFalse(validator.validate("{\"surveyManagement\":{\"surveys\":[" + SURVEY + "]}}"));
        assertFalse(validator.validate(config("\"<CHOOSE AN INVITE MODE FROM THE LIST ON THE CALBENO DEVELOPER PORTAL>\"", SURVEY)));
        assertFalse(validator.validate("{\"notificationType\":\"IN_SESSION\",\"rulesEngine\":{},"
                + "\"surveyManagement\":{\"surveys\":[" + SURVEY + "]}}"));

        // A contact survey (its own type, else the configuration's) needs its group, campaign and project ids.
        assertFalse(validator.validate(config("\"CONTACT\"", SURVEY)));
        // The survey's own CONTACT type applies over the configuration's IN_SESSION, and projectId
        // is missing.
        assertFalse(validator.validate(config("\"IN_SESSION\"",
                "{\"url\":\"http://127.0.0.1/s/1\",\"notificationType\":\"CONTACT\",\"groupId\":\"1\",\"campaignId\":\"2\"}")));
        // The survey's own IN_SESSION type applies over CONTACT, so no ids are required.
        assertTrue(validator.validate(config("\"CONTACT\"",
                "{\"url\":\"http://127.0.0.1/s/1\",\"notificationType\":\"IN_SESSION\"}")));
        assertTrue(validator.validate(config("\"CONTACT\"",
                "{\"url\":\"http://127.0.0.1/s/1\",\"groupId\":\"1\",\"campaignId\":\"2\",\"projectId\":\"3\"}")));
    }

    /**
     * The notification type is inserted as raw JSON, so callers pass it already quoted.
     */
    private static String config(String notificationType, String survey) {
        return "{\"notificationType\":" + notificationType + ",\"surveyManagement\":{\"surveys\":[" + survey + "]}}";
    }

    /**
     * Requires an exact message match on some captured log entry.
     */
    private static void assertLogged(String message) {
        assertTrue("Not logged: " + message, ShadowLog.getLogs().stream().anyMatch(l -> message.equals(l.msg)));
    }
}
