/*
 * Subclasses implement only the InternalLifecycleObserverSync methods. Each platform callback is
 * passed through unchanged, with the same activity and bundle, and nothing is filtered or
 * reordered.
 */
package com.calbeno.xm.sdk.common.events;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered with Application.registerActivityLifecycleCallbacks; forwards each platform callback
 * to the matching activity* method of the subclass.
 */
public abstract class ActivityLifecycleBase implements Application.ActivityLifecycleCallbacks, InternalLifecycleObserverSync {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // savedInstanceState is null on a first creation, as the platform gives it.
        activityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        activityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        activityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        activityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // outState is passed on as it is, so whatever the subclass writes into it is what the
        // platform saves.
        activitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activityDestroyed(activity);
    }
}
