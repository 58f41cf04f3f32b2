/*
 * Implements SdkEventHandler with empty bodies, so attaching a web view, registering or
 * unregistering listeners, logging and resetting have no effect. This lets callers hold a handler
 * without null checks.
 */
package com.calbeno.xm.sdk.common.storyEngine.webSdkInterface

import android.webkit.WebView

import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.events.BaseEvent
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.events.SdkEvent
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.interfaces.SdkEventHandler
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.interfaces.WebSdkInterfaceListener

/**
 * Event handler that ignores every call and never holds any events.
 */
class NoOpSdkEventHandler : SdkEventHandler {
    override fun attachWebView(view: WebView) {
    }

    override fun registerSdkEventListener(listener: WebSdkInterfaceListener) {
    }

    override fun unregisterSdkEventListener(listener: WebSdkInterfaceListener) {
    }

    override fun logEvent(event: BaseEvent) {
    }

    override fun getEvents(): ArrayList<SdkEvent> {
        // A new empty list is built on each call, so a caller that adds to it changes nothing seen
        // by later calls.
        return ArrayList()
    }

    override fun reset() {
    }
}
