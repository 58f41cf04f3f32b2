/*
 * Checks configuration JSON against BaseConfigurationValidator and
 * PredictiveConfigurationValidator, and the values Configuration.fromJson parses out of it. A
 * valid document must pass both validators, and its parsed fields are compared one by one. Each
 * invalid document must then be refused, and its exact reason must be found among the ShadowLog
 * messages by assertLogged.
 */
package com.calbeno.xm.sdk.common.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.calbeno.xm.sdk.predictive.configuration.PredictiveConfigurationValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationValidationTest {

    @Test
    public void validConfigurationIsAcceptedAndInvalidOneRefusedWithItsReasonLogged() {
        // baseColor [0,0,255] is expected to resolve to Color.BLUE, and launchCount 3 becomes the
        // first measure's maximum launch count.
        String valid = "{\"notificationType\":\"IN_SESSION\",\"appName\":\"Demo\",\"supportLandscape\":true,"
                + "\"invite\":{\"logo\":\"logo.png\",\"baseColor\":[0,0,255]},\"survey\":{},"
                + "\"measures\":[{\"surveyId\":\"app_test_1\",\"launchCount\":3,\"samplingRate\":50}]}";
        assertTrue(new BaseConfigurationValidator().validate(valid));
        assertTrue(new PredictiveConfigurationValidator().validate(valid));

        Configuration configuration = Configuration.fromJson(valid);
        // The raw JSON is kept character for character.
        assertEquals(valid, configuration.getRawJSON());
        assertEquals(IConfiguration.NotificationType.IN_SESSION, configuration.getNotificationType());
        assertTrue(configuration.getSupportLandscape());
        assertEquals(Color.BLUE, configuration.getInvite().getBaseColorCode());
        assertEquals(3, configuration.getMeasureConfigs().get(0).getMaxLaunchCount());
        // No rulesEngine key is given, so REConfiguration stays null.
        assertNull(configuration.REConfiguration);

        ShadowLog.clear();
        // notificationType still holds the unfilled template text, which the predictive validator
        // refuses, naming the field.
        String placeholder = "{\"notificationType\":\"<CHOOSE AN INVITE MODE FROM THE LIST ON THE CALBENO DEVELOPER PORTAL>\","
                + "\"measures\":[{\"surveyId\":\"app_test_1\"}]}";
        assertFalse(new PredictiveConfigurationValidator().validate(placeholder));
        assertLogged("Predictive module will not start. Replace the placeholder value of configuration field: notificationType");

        assertFalse(new PredictiveConfigurationValidator().validate("{\"notificationType\":\"IN_SESSION\",\"measures\":[{}]}"));
        assertLogged("Predictive module will not start. Required configuration field is missing: surveyId");

        // The base validator needs at least one of measures, surveyManagement or rulesEngine.
        assertFalse(new BaseConfigurationValidator().validate("{\"appName\":\"Demo\"}"));
        assertLogged("SDK will not start. Required configuration field is missing: measures or surveyManagement or rulesEngine");

        // Malformed JSON is refused by the validator, and fromJson returns null for it instead of
        // throwing.
        assertFalse(new BaseConfigurationValidator().validate("{not json"));
        assertLogged("The configuration is not a JSON object.");
        assertNull(Configuration.fromJson("{not json"));
    }

    /**
     * Compares with equals, so the whole message must match. The log is cleared only once, before
     * the invalid cases, so a message from an earlier case also counts.
     */
    private static void assertLogged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.equals(message)) {
                return;
            }
        }
        throw new AssertionError("Not logged: " + message);
    }
}
