/*
 * Checks that CPP values set through Core survive a simulated process restart. Values added before
 * the first start stay unreadable until that start. The edits made after it (array set, append,
 * remove) are compared as one map. Then the started flag and Android's shared-preferences cache
 * are cleared by reflection, so the second start must rebuild the map from the preference files.
 */
package com.calbeno.xm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.calbeno.xm.sdk.internal.BaseProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CoreCppTest {

    @Test
    public void cppsSetBeforeARestartAreThereAfterIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Core.addCPPValue("plan", "gold"); // before the start: queued until it
        // Before any start the getter returns null, even for a key that is already queued.
        assertNull(Core.getCPPValue("plan"));
        Core.startWithConfigurationJSON(app, CoreStartTest.VALID);
        assertEquals("gold", Core.getCPPValue("plan"));

        Core.setCPPValueFromArray("tags", new String[]{"a", "b"});
        Core.appendCPPValue("tags", "c");
        Core.appendCPPValue("fresh", "x");
        Core.addCPPValue("gone", "1");
        Core.removeCPPValue("gone");
        Map<String, String> expected = new HashMap<>();
        expected.put("plan", "gold");
        // An array is stored joined by commas, and appending adds one more comma-separated item:
        // {"a","b"} plus "c" gives "a,b,c".
        expected.put("tags", "a,b,c");
        // Appending to a key that does not exist yet creates it with that single value.
        expected.put("fresh", "x");
        assertEquals(expected, Core.getAllCPPs());

        // Restart: the process's memory is gone (not started, preferences read again from their
        // files), then a new start.
        Field started = BaseProduct.class.getDeclaredField("isCoreStarted");
        started.setAccessible(true);
        started.setBoolean(null, false);
        // Pending asynchronous preference writes must reach their files before the cache is
        // dropped, or the reload below would miss them.
        android.app.QueuedWork.waitToFinish();
        Field cache = Class.forName("android.app.ContextImpl").getDeclaredField("sSharedPrefsCache");
        cache.setAccessible(true);
        cache.set(null, null);
        // With the flag cleared the SDK counts as not started, so the whole map reads as null,
        // just as the single value did before the first start.
        assertNull(Core.getAllCPPs());
        Core.startWithConfigurationJSON(app, CoreStartTest.VALID);
        assertEquals(expected, Core.getAllCPPs());
    }
}
