/*
 * Gives an identifier for the installation, created lazily on first request and stored in a
 * private preferences file under a fixed key.
 */
package com.calbeno.xm.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made on the first start of the SDK in an installation of the app and kept in its
 * preferences, so it lasts until the app's data is cleared.
 */
public class InstallationId {
    private static final String PREFS_NAME = "com.calbeno.xm.sdk.common.InstallationId";
    private static final String KEY_INSTALLATION_ID = "installationId";
    private static final Object LOCK = new Object();

    private final Context context;

    public InstallationId(Context context) {
        this.context = context;
    }

    public String asString() {
        // The lock is static, so the read-then-write is atomic across every instance in the
        // process, and two first calls cannot store different ids.
        synchronized (LOCK) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_INSTALLATION_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // commit writes synchronously, so the id is stored before it is returned.
                prefs.edit().putString(KEY_INSTALLATION_ID, id).commit();
            }
            return id;
        }
    }
}
