/*
 * Drives the remote configuration starts (by app id and key, by URL, and by site key with a
 * container) against a StandInServer that the SDK's endpoints point to, and follows the listener's
 * callbacks. Every start is asynchronous, so each step waits until the shared list holds one more
 * entry, then reads the customer id of the configuration now in force. The steps build on each
 * other: the later fallbacks only work because earlier starts filled the cache, and stopping the
 * server forces the last start onto that cache.
 */
package com.calbeno.xm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreRemoteStartTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the whole class; the test stops it itself, both partway through and
        // again in its finally block.
        server = StandInServer.start().useAsSdkEndpoints();
    }

    /** Runs main-thread work until the listener has heard count callbacks (10 s at most). */
    static void awaitHeard(List<String> heard, int count) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give the 10 s ceiling; each round lets queued main-looper
        // work, such as listener callbacks, run.
        for (int i = 0; i < 500 && heard.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Fails unless exactly count callbacks arrived, so an extra callback is caught as well.
        assertEquals(count, heard.size());
    }

    private static String config(String customerId) {
        // Inserts a customerId field in front of the first notificationType key of VALID, so the
        // configurations differ only in that id.
        return CoreStartTest.VALID.replace("{\"notificationType\"", "{\"customerId\":\"" + customerId + "\",\"notificationType\"");
    }

    private static String customerId() {
        return CoreContext.getInstance().getConfiguration().getCustomerId();
    }

    @Test
    public void remoteStartsFetchFromTheServerAndFallBackToTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> heard = CoreStartTest.listen();
        try {
            // No cache yet: a refused fetch (wrong app key) cannot start.
            server.putAppConfiguration("app1", "key1", "default", config("byApp"));
            // With the wrong key the server refuses the fetch, and with nothing cached yet the
            // start fails.
            Core.startWithAppId(app, "app1", "wrong");
            awaitHeard(heard, 1);

            Core.startWithAppId(app, "app1", "key1");
            awaitHeard(heard, 2);
            assertEquals("byApp", customerId());

            String url = server.putConfiguration("/configs/app.json", config("byUrl"));
            Core.startWithConfigurationUrl(app, url);
            awaitHeard(heard, 3);
            assertEquals("byUrl", customerId());

            // The request line checked below holds the space percent-encoded as %20 in the path.
            Core.setConfigurationContainer("beta 2"); // a space reaches the server as a space
            server.putSiteConfiguration("site1", "beta 2", config("bySite"));
            Core.startWithSiteKey(app, "site1");
            awaitHeard(heard, 4);
            assertEquals("bySite", customerId());
            assertTrue(server.getRequests().contains("GET /configurator/sites/site1/containers/beta%202/config"));
            Core.startWithSiteKey(app, "site1"); // unchanged: the server answers 304, the kept body is used
            awaitHeard(heard, 5);

            // The server answers with a configuration no product accepts: the cached one is used.
            server.putConfiguration("/configs/app.json", "{\"appName\":\"broken\"}");
            Core.startWithConfigurationUrl(app, url);
            // This start and the one after the server stops both report started with
            // REMOTE_CONFIGURATION_UNAVAILABLE, the last two entries of the list below.
            awaitHeard(heard, 6);

            server.stop();
            Core.startWithConfigurationUrl(app, url);
            awaitHeard(heard, 7);
            // The cached configuration is the one from the site-key start, so its customer id is
            // still bySite.
            assertEquals("bySite", customerId());
            assertEquals(Arrays.asList("failed:REMOTE_CONFIGURATION_UNAVAILABLE", "started", "started", "started", "started",
                    "started:REMOTE_CONFIGURATION_UNAVAILABLE", "started:REMOTE_CONFIGURATION_UNAVAILABLE"), heard);
        } finally {
            // Stopping again here keeps the server down even when an assertion fails before the
            // first stop.
            server.stop();
        }
    }
}
