/*
 * Keeps a string map of persisted custom properties and moves it between memory, JSON and Android
 * SharedPreferences. save serializes the object with toJson and writes it under one key in the
 * configuration prefs. load reads that key back through parse, falling back to the tracking-state
 * prefs when nothing is stored there. toJson and parse catch and log their own errors, so a failed
 * write stores an empty string and a failed read yields an empty instance rather than null.
 */
package com.calbeno.xm.sdk.common.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.utils.Util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PersistedCpps implements Serializable {
    private static final String CONFIG_PREFS_NAME = "configuration_prefs";
    private static final String TRACKING_STATE_PREFS_NAME = "TrackingState";
    private static final String TRACKER_STATE_KEY = "com.calbeno.xm.sdk.tracker.TRACKER_STATE_KEY";
    private static final String PERSISTED_CPPS_KEY = "persisted_cpps";

    /**
     * The JSON member name is fixed here, so renaming the Java field does not change the stored
     * format that load parses.
     */
    @SerializedName("persistedCPPs")
    private Map<String, String> persistedCPPs;

    public PersistedCpps() {
        persistedCPPs = new HashMap<>();
    }

    /**
     * Returns the live map; changes made through it are stored only on the next save.
     */
    public Map<String, String> getPersistedCPPs() {
        return persistedCPPs;
    }

    public void save(final Context context) {
        final SharedPreferences.Editor editor = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(PERSISTED_CPPS_KEY, toJson());
        // apply writes asynchronously and reports no failure to the caller.
        editor.apply();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final PersistedCpps that = (PersistedCpps)o;

        // A null map equals only another null map, which matches hashCode giving 0 for null.
        if (persistedCPPs != null) {
            return persistedCPPs.equals(that.persistedCPPs);
        }

        return that.persistedCPPs == null;

    }

    @Override
    public int hashCode() {
        return persistedCPPs != null ? persistedCPPs.hashCode() : 0;
    }

    public static PersistedCpps load(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String json = prefs.getString(PERSISTED_CPPS_KEY, "");
            // A blank value means nothing was saved, or toJson failed and saved an empty string;
            // either way the tracking-state prefs are tried next.
            if (!Util.isBlank(json)) {
                return PersistedCpps.parse(json);
            }
            //If we don't have any persisted custom properties in the configuration prefs then try to load any from tracking state
            final SharedPreferences trackingStatePrefs = context.getSharedPreferences(TRACKING_STATE_PREFS_NAME, Context.MODE_PRIVATE);
            if (trackingStatePrefs != null) {
                json = trackingStatePrefs.getString(TRACKER_STATE_KEY, "");
                if (!Util.isBlank(json)) {
                    // The tracker-state JSON goes through the same parse, so only its
                    // persistedCPPs member is read and other members are ignored by Gson.
                    return PersistedCpps.parse(json);
                }
            }
        }
        return new PersistedCpps();
    }

    public String toJson() {
        Gson gson = new Gson();
        String json;
        try {
            json = gson.toJson(this);
        } catch (Exception ex) {
            Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.CONFIG, "Caught an exception while saving persisted CPPS. ex: " + ex.getMessage());
            json = "";
        }
        return json;
    }

    public static PersistedCpps parse(final String jsonString) {
        Gson gson = new Gson();
        PersistedCpps result;
        try {
            result = gson.fromJson(jsonString, PersistedCpps.class);
        } catch (JsonSyntaxException ex) {
            Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.CONFIG, "Caught a JsonSyntaxException while loading persisted CPPS. ex: " + ex.getMessage());
            result = null;
        } catch (Exception ex) {
            Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.CONFIG, "Caught an exception while loading persisted CPPS. ex: " + ex.getMessage());
            result = null;
        }
        // Gson returns null for empty input and both catch branches set null, so each failure path
        // ends in a fresh empty instance.
        return result != null ? result : new PersistedCpps();
    }
}
