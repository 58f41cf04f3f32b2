/*
 * Keeps the criteria the eligibility rules read, plus the tracker state, in one Gson-serialized
 * object stored under a single SharedPreferences key. load builds the object, fills fields Gson
 * left null and binds it to the application context. Every mutator then rewrites the whole JSON
 * through save, asynchronously. The static override and clear edit the stored JSON directly and
 * synchronously, without touching an instance already in memory; a loaded instance keeps its own
 * values and writes them back on its next save. So an override must be written before load for the
 * new values to be seen.
 */
package com.calbeno.xm.sdk.predictive.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.configuration.ContactType;
import com.calbeno.xm.sdk.common.configuration.MeasureConfigurationInternal;
import com.calbeno.xm.sdk.common.configuration.SignificantEvent;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.CriteriaDataSource;
import com.calbeno.xm.sdk.common.storyEngine.enums.TrackingStates;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The criteria and the tracking state kept across launches: launches, page views, significant
 * events, contact details, the tracker state with the measure it is about, and when invites and
 * surveys were shown. Stored as JSON in the "TrackingState" preferences; every change is saved at
 * once.
 */
public class PersistedState implements CriteriaDataSource {
    /**
     * Changing either name orphans the JSON already stored on devices, and every user starts again
     * from a fresh state.
     */
    private static final String PREFS_NAME = "TrackingState";
    private static final String KEY = "com.calbeno.xm.sdk.tracker.TRACKER_STATE_KEY";

    @SerializedName("state")
    private TrackingStates state = TrackingStates.TRACKING;
    @SerializedName("measureConfiguration")
    private MeasureConfigurationInternal measureConfiguration;
    @SerializedName("launchCount")
    private int launchCount;
    @SerializedName("firstLaunchDate")
    private Date firstLaunchDate;
    @SerializedName("lastLaunchDate")
    private Date lastLaunchDate;
    @SerializedName("pageViews")
    private int pageViews;
    @SerializedName("significantEvents")
    private HashMap<String, SignificantEvent> significantEvents = new HashMap<>();
    @SerializedName("contactDetails")
    private HashMap<ContactType, String> contactDetails = new HashMap<>();
    @SerializedName("preferredContactType")
    private ContactType preferredContactType;
    @SerializedName("shownInvites")
    private HashMap<String, Date> shownInvites = new HashMap<>();
    @SerializedName("shownSurveys")
    private HashMap<String, Date> shownSurveys = new HashMap<>();
    @SerializedName("inviteAcceptedDate")
    private Date inviteAcceptedDate;
    @SerializedName("declineDate")
    private Date declineDate;
    @SerializedName("exitNotificationDate")
    private Date exitNotificationDate;

    /**
     * Where save writes; set by load.
     */
    private transient Context context;

    /**
     * Never returns null: missing or unreadable JSON gives a fresh state.
     */
    public static PersistedState load(Context context) {
        // Holding the application context instead of an activity keeps the saved instance from
        // holding on to a screen.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String json = prefs(appContext).getString(KEY, "");
        PersistedState result = null;
        // A missing key returns the supplied default, which the isEmpty check treats as no state.
        // JSON that Gson cannot parse is logged and also falls back to a fresh object, so a
        // damaged entry resets the criteria rather than stopping start-up.
        if (json != null && !json.isEmpty()) {
            try {
                result = new Gson().fromJson(json, PersistedState.class);
            } catch (Exception ex) {
                Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.PERSISTENCE, "Could not read the persisted tracking state: " + ex.getMessage());
            }
        }
        if (result == null) {
            result = new PersistedState();
        }
        result.fillMissing();
        result.context = appContext;
        return result;
    }

    /**
     * Writes the fields present in json over the persisted state, leaving the others as they are.
     * A launch argument uses it to force a state, e.g. {"state":"INVITED"}.
     *
     * @throws com.google.gson.JsonParseException when json is not a JSON object
     */
    public static void override(Context context, String json) {
        SharedPreferences prefs = prefs(context);
        JsonObject current;
        try {
            // A stored value that is unparsable or not a JSON object is replaced by an empty
            // object, so the overrides then become the whole stored state and the other fields
            // take their defaults at the next load.
            current = JsonParser.parseString(prefs.getString(KEY, "{}")).getAsJsonObject();
        } catch (Exception ex) {
            current = new JsonObject();
        }
        // Unlike the stored value, bad override JSON is not caught. The exception reaches the
        // caller, and nothing is written.
        JsonObject overrides = JsonParser.parseString(json).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : overrides.entrySet()) {
            // Top-level keys are replaced whole, not merged: overriding "significantEvents" with
            // {"a":{...}} drops every other stored event.
            current.add(entry.getKey(), entry.getValue());
        }
        // commit writes synchronously, so a load called right after this returns already reads the
        // overridden JSON.
        prefs.edit().putString(KEY, current.toString()).commit();
    }

    /**
     * Removes the persisted state; the next load starts afresh.
     */
    public static void clear(Context context) {
        // Only the stored JSON goes away. An instance already loaded keeps its values in memory
        // and rewrites them on its next save unless it is replaced by a new load.
        prefs(context).edit().remove(KEY).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gson leaves out fields absent from the JSON, so older or overridden JSON may lack some.
     */
    private void fillMissing() {
        // An explicit null in stored or overridden JSON also leaves a field null. These defaults
        // keep the map copies and the increment methods from ever meeting a null map.
        if (state == null) state = TrackingStates.TRACKING;
        if (significantEvents == null) significantEvents = new HashMap<>();
        if (contactDetails == null) contactDetails = new HashMap<>();
        if (shownInvites == null) shownInvites = new HashMap<>();
        if (shownSurveys == null) shownSurveys = new HashMap<>();
    }

    private synchronized void save() {
        if (context == null) {
            return;
        }
        // The whole object is serialized on every change. apply updates the in-memory preferences
        // at once and writes the file in the background, so a process killed right after a change
        // may lose only that write.
        prefs(context).edit().putString(KEY, new Gson().toJson(this)).apply();
    }

    /**
     * Counts a launch: the first one sets the first launch date, every one the last launch date.
     */
    public void recordLaunch() {
        Date now = new Date();
        // Example: on a first launch the count goes from 0 to 1, and the first and last launch
        // dates hold the same instant. On each later launch only the count and the last date move.
        launchCount++;
        if (firstLaunchDate == null) {
            firstLaunchDate = now;
        }
        lastLaunchDate = now;
        save();
    }

    public TrackingStates getState() {
        return state;
    }

    /**
     * Sets the tracker state and the measure it is about (null when none).
     */
    public void setState(TrackingStates state, MeasureConfigurationInternal measureConfiguration) {
        this.state = state;
        this.measureConfiguration = measureConfiguration;
        save();
    }

    public MeasureConfigurationInternal getMeasureConfiguration() {
        return measureConfiguration;
    }

    @Override
    public int getLaunchCount() {
        return launchCount;
    }

    @Override
    public Date getFirstLaunchDate() {
        return firstLaunchDate;
    }

    @Override
    public Date getLastLaunchDate() {
        return lastLaunchDate;
    }

    @Override
    public int getPageViews() {
        return pageViews;
    }

    public void incrementPageViews() {
        pageViews++;
        save();
    }

    @Override
    public synchronized Map<String, SignificantEvent> getSignificantEvents() {
        // A shallow copy: callers can't add or remove entries through it, but its SignificantEvent
        // values are the stored objects themselves.
        return new HashMap<>(significantEvents);
    }

    public synchronized void incrementSignificantEventCount(String key) {
        SignificantEvent event = significantEvents.get(key);
        if (event == null) {
            // An unknown key starts a new event, so the first increment of "checkout" leaves its
            // count at 1 (assuming a new SignificantEvent starts at zero).
            event = new SignificantEvent(key);
            significantEvents.put(key, event);
        }
        event.incrementCount();
        save();
    }

    public synchronized void setSignificantEventCount(String key, int count) {
        // Replaces the stored event object rather than changing its count, so any other data the
        // old event held is dropped.
        significantEvents.put(key, new SignificantEvent(key, count));
        save();
    }

    public synchronized void resetSignificantEventCount(String key) {
        // Removing the key makes it absent from the criteria rather than present with a count of
        // zero.
        significantEvents.remove(key);
        save();
    }

    public synchronized void resetSignificantEvents() {
        significantEvents.clear();
        save();
    }

    public synchronized Map<ContactType, String> getAllContactDetails() {
        return new HashMap<>(contactDetails);
    }

    /**
     * A null or empty value removes the details of that type.
     */
    public synchronized void setContactDetails(ContactType contactType, String details) {
        // Example: setting EMAIL to "" removes the stored email entirely, so
        // TrackingContext.update no longer copies an email into the configuration.
        if (details == null || details.isEmpty()) {
            contactDetails.remove(contactType);
        } else {
            contactDetails.put(contactType, details);
        }
        save();
    }

    public ContactType getPreferredContactType() {
        return preferredContactType;
    }

    public void setPreferredContactType(ContactType preferredContactType) {
        this.preferredContactType = preferredContactType;
        save();
    }

    @Override
    public synchronized HashMap<String, Date> getShownInvites() {
        return new HashMap<>(shownInvites);
    }

    @Override
    public synchronized HashMap<String, Date> getShownSurveys() {
        return new HashMap<>(shownSurveys);
    }

    @Override
    public synchronized void logInviteShown(String name, Date date) {
        // Keyed by survey id as passed by TrackingContext.presentInvite; a repeated id overwrites
        // the earlier date.
        shownInvites.put(name, date);
        save();
    }

    @Override
    public synchronized void logSurveyShown(String name, Date date) {
        shownSurveys.put(name, date);
        save();
    }

    public void setInviteAcceptedDate(Date inviteAcceptedDate) {
        this.inviteAcceptedDate = inviteAcceptedDate;
        save();
    }

    public void setDeclineDate(Date declineDate) {
        this.declineDate = declineDate;
        save();
    }

    public void setExitNotificationDate(Date exitNotificationDate) {
        this.exitNotificationDate = exitNotificationDate;
        save();
    }
}
