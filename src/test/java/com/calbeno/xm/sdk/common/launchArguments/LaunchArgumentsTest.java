/*
 * Feeds bundles of extras to PredictiveLaunchArgumentsHelper.parseLaunchArguments through launch.
 * It then reads back the configuration CoreContext holds, the current Environment, or the tracking
 * state. A StandInServer serves the SDK's endpoints for the class. The tests cover a config file
 * path under external storage, inline JSON together with an environment switch, unknown or failing
 * commands, and a status overwrite applied on the main looper after a delay.
 */
package com.calbeno.xm.sdk.common.launchArguments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.calbeno.xm.sdk.Core;
import com.calbeno.xm.sdk.PredictiveLaunchArgumentsHelper;
import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.environment.Environment;
import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;
import com.calbeno.xm.sdk.predictive.tracker.TrackingContext;
import com.calbeno.xm.sdk.predictive.tracker.state.InviteDeclinedState;
import com.calbeno.xm.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** Launch arguments: the launching intent's EXP_ extras start and set up the SDK on a test run. */
@RunWith(RobolectricTestRunner.class)
public class LaunchArgumentsTest {
    /**
     * The single measure's survey id, launched, shows which source started the SDK; the file test
     * swaps it for fromFile.
     */
    private static final String CONFIG = "{\"notificationType\":\"IN_SESSION\",\"invite\":{},\"survey\":{},"
            + "\"measures\":[{\"name\":\"m\",\"surveyId\":\"launched\",\"pageViews\":9,\"samplingRate\":100}]}";
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start().useAsSdkEndpoints();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static boolean launch(String... keysAndValues) {
        Bundle extras = new Bundle();
        // Arguments must come as key, value pairs; an odd count makes keysAndValues[i + 1] throw.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Returns true for the configuration commands below and false for the unknown set and for
        // a lone status overwrite, as the assertions expect.
        return new PredictiveLaunchArgumentsHelper().parseLaunchArguments(app, extras, app);
    }

    @Test
    public void configurationFileOrJsonStartsTheSdkAndEnvironmentSwitches() throws Exception {
        File file = new File(android.os.Environment.getExternalStorageDirectory(), "xm/config.json");
        // mkdirs returns false if the directory already exists, so this relies on fresh external
        // storage for each test run.
        assertTrue(file.getParentFile().mkdirs());
        Files.write(file.toPath(), CONFIG.replace("launched", "fromFile").getBytes(StandardCharsets.UTF_8));
        // The path is taken relative to external storage, where the file was just written.
        assertTrue(launch(LaunchCommand.configFile, "xm/config.json"));
        assertEquals("fromFile", CoreContext.getInstance().getConfiguration().getMeasureConfigs().get(0).getLocalizedOrDefaultSurveyId());

        // A lower-case environment value is accepted here and an upper-case one below.
        assertTrue(launch(LaunchCommand.environment, "qa", LaunchCommand.configJson, CONFIG));
        assertEquals("launched", CoreContext.getInstance().getConfiguration().getMeasureConfigs().get(0).getLocalizedOrDefaultSurveyId());
        assertEquals(Environment.EnvTypes.QA, Environment.instance().getEnvironment());
        // The return value is ignored; only the environment switch is checked.
        launch(LaunchCommand.environment, "DEV");
        assertEquals(Environment.EnvTypes.DEV, Environment.instance().getEnvironment());
    }

    @Test
    public void unknownCommandAndMissingFileStartNothing() {
        Environment.EnvTypes before = Environment.instance().getEnvironment();
        // Combines an unknown key, a missing file and an unrecognised environment name. The result
        // is false, and the environment is left as it was.
        assertFalse(launch("EXP_unknown", "x", LaunchCommand.configFile, "no/such/config.json",
                LaunchCommand.environment, "moon"));
        assertEquals(before, Environment.instance().getEnvironment());
    }

    @Test
    public void statusOverwriteBecomesTheTrackingStateAfterTheDelay() {
        Core.startWithConfigurationJSON(RuntimeEnvironment.getApplication(), CONFIG);
        // The overwrite starts nothing, so the result is false. The new state takes effect later
        // on the main looper.
        assertFalse(launch(LaunchCommand.overwriteStatus, "{\"state\":\"INVITE_DECLINED\"}"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        // At 2.9 seconds the state is still TRACKING, and by 3.1 seconds it has become
        // INVITE_DECLINED.
        assertEquals(TrackingStates.TRACKING, TrackingContext.getInstance().getState().getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(TrackingStates.INVITE_DECLINED, TrackingContext.getInstance().getState().getState());
        // Both the state enum and the tracker state object switch.
        assertTrue(TrackingContext.getInstance().getTrackerState() instanceof InviteDeclinedState);
    }
}
