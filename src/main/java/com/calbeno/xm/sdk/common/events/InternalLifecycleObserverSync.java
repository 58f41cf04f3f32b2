/*
 * Seven callbacks that mirror Application.ActivityLifecycleCallbacks one to one;
 * ActivityLifecycleBase implements them by forwarding each platform call with the same arguments.
 */
package com.calbeno.xm.sdk.common.events;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hears each activity lifecycle call synchronously, on the main thread, as the platform makes it.
 */
public interface InternalLifecycleObserverSync {
    void activityCreated(Activity activity, Bundle bundle);

    void activityStarted(Activity activity);

    void activityResumed(Activity activity);

    void activityPaused(Activity activity);

    void activityStopped(Activity activity);

    /**
     * Receives the outState the platform is about to save.
     */
    void activitySaveInstanceState(Activity activity, Bundle viewState);

    void activityDestroyed(Activity activity);
}
