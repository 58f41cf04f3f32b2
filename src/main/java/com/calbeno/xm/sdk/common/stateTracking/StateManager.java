/*
 * Tracks which activities are started so it can tell when the app comes to the foreground or goes
 * to the background, and forwards each lifecycle callback to the current TrackingSessionState,
 * passing itself as the SessionStateContext. Session start and end are sent to an EventPublisher
 * and to weakly held SessionEventObserver instances. Backgrounding is declared when the top
 * activity stops with nothing else started. When that cannot be decided at once, a delayed
 * main-thread check is posted, and a later resume cancels it. It also adds up the time spent on
 * each network type and reports each type's share as a coarse percentage bucket in JSON.
 */
package com.calbeno.xm.sdk.common.stateTracking;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.events.ActivityLifecycleBase;
import com.calbeno.xm.sdk.common.events.EventPublisher;
import com.calbeno.xm.sdk.common.events.EventPublisherImpl;
import com.calbeno.xm.sdk.common.events.InternalLifecycleObserverSync;
import com.calbeno.xm.sdk.common.events.LifecycleEvent;
import com.calbeno.xm.sdk.common.rulesEngine.interfaces.ApplicationEventListener;
import com.calbeno.xm.sdk.common.session.SessionEventObserver;
import com.calbeno.xm.sdk.common.utils.NetworkType;
import com.calbeno.xm.sdk.common.utils.PercentageBucket;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class StateManager extends ActivityLifecycleBase implements SessionStateContext, InternalLifecycleObserverSync {
    private static final Object instanceLock = new Object();

    /**
     * volatile makes an instance written inside the lock visible to threads that read it without
     * locking in getInstance.
     */
    private static volatile StateManager instance;
    /**
     * Cached by getBackgroundCheckTask and set to null by cancelBackgroundCheck.
     */
    Runnable backgroundCheckTask;
    /**
     * Used as a stack: activities are appended when started, so the last element is the top
     * activity. An empty list means the app counts as stopped.
     */
    private List<Activity> startedActivities = new ArrayList();
    /**
     * Every activity callback and every backgrounding event is delegated to this object. It begins
     * as SessionPending and is replaced through setState.
     */
    TrackingSessionState sessionState = new SessionPending();
    /**
     * Held weakly so that registering does not keep an observer alive. Cleared references stay in
     * the list and are skipped when notifying.
     */
    private List<WeakReference<SessionEventObserver>> sessionEventObservers = new ArrayList();
    private NetworkType currentNetworkType;
    private NetworkType previousNetworkType;
    /**
     * Epoch milliseconds, -1 until network reports arrive. networkPeriodStartMillis marks when the
     * current type's period began.
     */
    private long networkChangeTimeMillis = -1;
    private long networkPeriodStartMillis = -1;
    private long lastNetworkDurationMillis = -1;
    /**
     * Milliseconds per network type for completed periods only. It stays null until the first
     * updateNetworkStatus call or a call to resetNetworkInfo.
     */
    private HashMap<NetworkType, Long> networkTimeTotals;
    private JsonObject networkTypeJson;
    private EventPublisher eventPublisher = new EventPublisherImpl();
    private ApplicationEventListener applicationEventListener;
    /**
     * Bound to the main looper, so the delayed background check runs on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private StateManager() {
    }

    public static StateManager getInstance() {
        StateManager localRef = instance;
        if (localRef == null) {
            // Double-checked locking: the unlocked read serves the common case, and the second
            // read under instanceLock stops two threads from each creating an instance.
            synchronized (instanceLock) {
                localRef = instance;
                if (localRef == null) {
                    instance = localRef = new StateManager();
                }
            }
        }
        return localRef;
    }

    public static void reset() {
        // Replaces the singleton with a fresh manager, dropping started activities, session state,
        // observers and network totals. Callers still holding the old reference keep using the old
        // object.
        instance = new StateManager();
    }

    @Override
    public void activityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void activityStarted(Activity activity) {
        startedActivities.add(activity);
        // A size of 1 after the add means this is the first started activity. Later starts do not
        // notify again until the list has emptied.
        if (startedActivities.size() == 1 && this.applicationEventListener != null) {
            this.applicationEventListener.onApplicationStarted();
        }

        Logging.log(Logging.LogLevel.INFO, LogTags.SDK_COMMON,
                String.format("onActivityStarted (%s)", activity.toString()));

        sessionState.onActivityStarted(this);
    }

    @Override
    public void activityResumed(Activity activity) {
        Logging.log(Logging.LogLevel.INFO, LogTags.SDK_COMMON,
                String.format("onActivityResumed (%s)", activity.toString()));

        cancelBackgroundCheck(); // if there was a pending check, remove it

        sessionState.onActivityResumed(this);
    }

    @Override
    public void activityPaused(Activity activity) {
        Logging.log(Logging.LogLevel.INFO, LogTags.SDK_COMMON,
                String.format("onActivityPaused (%s)", activity.toString()));

        sessionState.onActivityPaused(this);
    }

    @Override
    public void activityStopped(Activity activity) {
        // Top status must be read before removeActivity, because removal changes which activity is
        // last in the list.
        boolean topActivity = isTopActivity(activity);
        removeActivity(activity);
        Logging.log(Logging.LogLevel.INFO, LogTags.SDK_COMMON,
                String.format("onActivityStopped (%s)", activity.toString()));

        if (topActivity) {
            // Since it's a stack, the top activity will be at the end of the list.
            // The most recent top activity is the only one that can explicitly drive
            // backgrounding of the app
            if (hasNoStartedActivities() && !isActivityChangingConfigurations(activity)) {
                // Reached only when nothing else is started and the stop is not part of a
                // configuration change such as rotation.
                notifyAppBackgrounded(this);
            // the visible activity might not change after this one is stopped, so
            // we need to check after a slight delay
            } else if (topActivity) {
                // Runs 2000 ms later and backgrounds the app only if no activity is started by
                // then. activityResumed or sessionEnded cancels it earlier.
                mainHandler.postDelayed(getBackgroundCheckTask(), 2000L);
            }
        }
    }

    @Override
    public void activitySaveInstanceState(Activity activity, Bundle viewState) {
    }

    @Override
    public void activityDestroyed(Activity activity) {
    }

    /**
     * Matching is by identity, so an observer that is equal but a different object is added as a
     * second entry.
     */
    public void addSessionEventObserver(SessionEventObserver sessionEventObserver) {
        // If we already have this observer, remove its existing entry
        // to avoid duplicates
        removeSessionEventObserver(sessionEventObserver);

        // Add registered observer
        sessionEventObservers.add(new WeakReference(sessionEventObserver));
    }

    public void cleanUp() {
        // Drops all observers only. Activities, session state and network totals are left as they
        // are.
        sessionEventObservers.clear();
    }

    public String getCurrentNetworkType() {
        // Needs updateNetworkStatus to have run first, because until then currentNetworkType is
        // null.
        return currentNetworkType.toString();
    }

    public JsonObject getNetworkTypeJSONObject() {
        // Rebuilds the JSON from the current totals on every call. Time in the ongoing network
        // period is not yet counted.
        return buildNetworkTypeJson();
    }

    @Override
    public TrackingSessionState getState() {
        return this.sessionState;
    }

    public Activity getTopActivity() {
        // Returns null when no activity is started, otherwise the most recently started activity
        // still in the list.
        return isApplicationStopped() ? null :
                startedActivities.get(startedActivities.size() - 1);
    }

    public boolean isApplicationStopped() {
        return startedActivities.size() == 0;
    }

    public boolean removeSessionEventObserver(SessionEventObserver sessionEventObserver) {
        for (WeakReference<SessionEventObserver> observerRef : sessionEventObservers) {
            // Look for an observer that is exactly the one registered
            if (observerRef.get() != null && observerRef.get() == sessionEventObserver) {
                // Returns right after the remove, so the for-each iterator is not advanced over a
                // changed list, which would throw ConcurrentModificationException.
                return sessionEventObservers.remove(observerRef);
            }
        }

        // If we got here, then no registered observer was found
        return false;
    }

    /**
     * Zeroes the three totals in place and creates the map on first use. The period start time is
     * left unchanged.
     */
    public void resetNetworkInfo() {
        if (networkTimeTotals == null) {
            networkTimeTotals = new HashMap<>();
        }

        networkTimeTotals.put(NetworkType.WIFI, 0L);
        networkTimeTotals.put(NetworkType.CELLULAR, 0L);
        networkTimeTotals.put(NetworkType.DISABLED, 0L);
    }

    @Override
    public void sessionEnded() {
        cancelBackgroundCheck(); // if there was a pending check, remove it

        // The lifecycle event is published before any observer is told.
        eventPublisher.publishEvent(new LifecycleEvent(LifecycleEvent.EventType.SESSION_ENDED));

        // Notify registered observers that the session has ended
        for (WeakReference<SessionEventObserver> observerRef : sessionEventObservers) {
            if (observerRef.get() != null) {
                observerRef.get().sessionEnded();
            }
        }
    }

    @Override
    public void sessionStarted() {
        // The ingestion session id is cleared before the start event is published and before any
        // observer callback runs.
        CoreContext.clearEventIngestionSessionId();
        eventPublisher.publishEvent(new LifecycleEvent(LifecycleEvent.EventType.SESSION_STARTED));

        // Notify registered observers that the session has started
        for (WeakReference<SessionEventObserver> observerRef : sessionEventObservers) {
            if (observerRef.get() != null) {
                observerRef.get().sessionStarted();
            }
        }
    }

    public void setApplicationEventListener(ApplicationEventListener applicationEventListener) {
        this.applicationEventListener = applicationEventListener;
    }

    @Override
    public void setState(TrackingSessionState sessionState) {
        this.sessionState = sessionState;
    }

    @Override
    public void updateNetworkStatus(NetworkType newNetworkType) {
        if (currentNetworkType == null) {
            // The first report only starts timing and zeroes the totals; no time is credited yet.
            startNetworkPeriod(newNetworkType);

        } else {
            previousNetworkType = currentNetworkType;
            currentNetworkType = newNetworkType;

            networkChangeTimeMillis = System.currentTimeMillis();
            // Example: if the period began at 10000 ms and the change arrives at 13000 ms, 3000 ms
            // is credited to the previous type. Reporting the same type again still credits that
            // type and starts a new period.
            lastNetworkDurationMillis = networkChangeTimeMillis - networkPeriodStartMillis;
            addNetworkTime(previousNetworkType, lastNetworkDurationMillis);
        }
    }

    private Runnable getBackgroundCheckTask() {
        if (backgroundCheckTask == null) {
            // backgrounds the app if no activity has been started since the check was posted
            backgroundCheckTask = () -> { if (hasNoStartedActivities()) { notifyAppBackgrounded(StateManager.this); }};
        }
        return backgroundCheckTask;
    }

    private void cancelBackgroundCheck() {
        // removeCallbacks matches by reference, which is why the posted Runnable is the cached
        // one. Clearing the field makes the next post build a new task.
        mainHandler.removeCallbacks(backgroundCheckTask);
        backgroundCheckTask = null;
    }

    private boolean hasNoStartedActivities() {
        return startedActivities.size() == 0;
    }

    private boolean isTopActivity(Activity activity) {
        Activity top = getTopActivity();
        // Identity comparison, so an equal but distinct Activity object is not treated as top.
        return (top != null && top == activity);
    }

    private boolean isActivityChangingConfigurations(Activity activity) {
        return activity.isChangingConfigurations();
    }

    private void addNetworkTime(NetworkType networkType, long duration) {
        // Unboxes the stored total, so the type must already have an entry. resetNetworkInfo seeds
        // WIFI, CELLULAR and DISABLED.
        long existingDuration = networkTimeTotals.get(networkType);
        networkTimeTotals.put(networkType, existingDuration + duration);

        // Restarts the period clock with a fresh reading, taken just after the change time used to
        // compute the duration.
        networkPeriodStartMillis = System.currentTimeMillis();
    }

    private JsonObject buildNetworkTypeJson() {

        NetworkType[] networkTypes = NetworkType.values();

        long totalTimeSpentMillis = 0L;

        // The sum covers every NetworkType value, and each value is read from networkTimeTotals.
        for (NetworkType networkType : networkTypes) {
            totalTimeSpentMillis = totalTimeSpentMillis + networkTimeTotals.get(networkType);
        }

        networkTypeJson = new JsonObject();

        for (NetworkType networkType : networkTypes) {
            // Example: with totals of WIFI 6000, CELLULAR 3000 and DISABLED 1000 and no other
            // types, the shares are 60, 30 and 10 percent, giving MED, LOW and LOW.
            double percentage = calculatePercentage(networkTimeTotals.get(networkType),
                    totalTimeSpentMillis);
            PercentageBucket percentageBucket = toPercentageBucket(percentage);
            networkTypeJson.addProperty(networkType.toString(), percentageBucket.toString());
        }

        return networkTypeJson;
    }

    private void notifyAppBackgrounded(SessionStateContext stateContext) {
        if (applicationEventListener != null) {
            // The listener hears about the stop before the session state reacts to it.
            applicationEventListener.onApplicationStopped();
        }

        sessionState.onAppBackgrounded(stateContext);
    }

    // removes the given activity and any null entries
    private void removeActivity(Activity activity) {
        Iterator<Activity> iterator = startedActivities.iterator();
        while (iterator.hasNext()) {
            Activity currentActivity = iterator.next();
            // The identity check removes every entry for this activity, including duplicates left
            // by repeated starts.
            if (currentActivity == activity || currentActivity == null) {
                iterator.remove();
            }
        }
    }

    private void startNetworkPeriod(NetworkType networkType) {
        currentNetworkType = networkType;
        networkPeriodStartMillis = System.currentTimeMillis();
        // Totals are zeroed after the period start is set, so the first period counts from this
        // call.
        resetNetworkInfo();
    }

    private PercentageBucket toPercentageBucket(double percentage) {

        // Half-open ranges: below 0.5 is NONE, below 33 is LOW, below 67 is MED, below 99.5 is
        // HIGH, and anything else is ALL. For example, 0.4 gives NONE and 99.6 gives ALL.
        if (percentage < 0.5) {
            return PercentageBucket.NONE;
        }

        else if (percentage < 33.0) {
            return PercentageBucket.LOW;
        }

        else if (percentage < 67.0) {
            return PercentageBucket.MED;
        }

        else if (percentage < 99.5) {
            return PercentageBucket.HIGH;
        }

        else {
            return PercentageBucket.ALL;
        }
    }

    private double calculatePercentage(double portion, double total) {
        // A zero total, as before any time has been credited, gives 0 for every type, so every
        // type maps to NONE.
        return total == 0 ? 0 : (portion / total) * 100.0;
    }
}
