/*
 * Lets callers keep one event list shared with a web page without knowing how the bridge works.
 * WebSdkInterface implements it, and attachWebView must come first for anything to reach the page.
 */
package com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.interfaces;

import android.webkit.WebView;

import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.events.BaseEvent;
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.events.SdkEvent;

import java.util.ArrayList;

/**
 * Shares the invite and survey events of the mobile SDK with the SDK of a web page, and the page's
 * events with the mobile SDK's listeners.
 */
public interface SdkEventHandler {
    /**
     * Bridges the page in the web view with the mobile SDK.
     */
    void attachWebView(WebView view);

    /**
     * WebSdkInterface adds a listener only once, however often it is registered.
     */
    void registerSdkEventListener(WebSdkInterfaceListener listener);

    /**
     * Removing a listener that was never registered does nothing.
     */
    void unregisterSdkEventListener(WebSdkInterfaceListener listener);

    /**
     * Keeps an event of the mobile SDK and passes it on to the attached page.
     */
    void logEvent(BaseEvent event);

    /**
     * @return the kept events, oldest first
     */
    ArrayList<SdkEvent> getEvents();

    /**
     * Forgets the kept events.
     */
    void reset();
}
