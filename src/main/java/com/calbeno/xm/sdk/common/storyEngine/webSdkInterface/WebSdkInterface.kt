/*
 * Keeps one persisted list of invite and survey events and routes events both ways between the
 * mobile SDK and a bridged page. Mobile events enter through logEvent and page events through
 * onDataReceived via SdkJavascriptBridge. Both update samplingState, save it, and feed
 * webSdkState, whose handleEvent returns the state that replaces it. That work runs under one
 * lock, while attachWebView and postEvent touch the web view only on the main thread. Until
 * attachWebView has run, nothing reaches the page.
 */
package com.calbeno.xm.sdk.common.storyEngine.webSdkInterface

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView

import com.google.gson.Gson
import com.calbeno.xm.sdk.Core
import com.calbeno.xm.sdk.common.Logging
import com.calbeno.xm.sdk.common.constants.LogTags
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.enums.SdkEventType
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.events.BaseEvent
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.events.MobSdkEvent
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.events.SdkEvent
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.interfaces.SamplingDataListener
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.interfaces.SdkEventHandler
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.interfaces.SdkJavascriptBridge
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.interfaces.WebSdkInterfaceListener
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.persistence.UnifiedSamplingStore
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.state.SamplingState
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.state.SdkEventDispatcher
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.state.WebSdkState

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Unified sampling: shares the invite and survey events of the mobile SDK with the SDK of the page
 * in an attached web view, and the page's events with the mobile SDK.
 *
 * The page calls the bridge object [JS_INTERFACE_NAME]: postMessage(json) hands over one of its
 * events, and both postMessage forms answer with the sampling data (every kept event). The mobile
 * SDK's events and the custom parameters reach the page as window messages (window.postMessage)
 * carrying the event's JSON, marked with calbenoSdk and their origin. The kept events are persisted
 * in UnifiedSamplingStore.
 */
class WebSdkInterface(private val context: Context) : SdkEventHandler, SamplingDataListener {
    companion object {
        const val JS_INTERFACE_NAME = "CalbenoMobileSDK"

        /**
         * The page's events that ask the mobile SDK to act; the others are only passed on.
         */
        private val stateChangeTypes = setOf(
            SdkEventType.InviteShown, SdkEventType.InviteAccepted, SdkEventType.InviteDeclined,
            SdkEventType.SurveyShown, SdkEventType.SurveyCompleted, SdkEventType.SurveyAbandoned
        )
    }

    /**
     * Guards samplingState and webSdkState; every change to either, and each save to disk, happens
     * inside it, so a save never writes a list that another thread is changing at that moment.
     */
    private val lock = Any()
    private val gson = Gson()
    /**
     * Used by runOnMain to hand work to the main thread when the caller is on another thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write, so onDataReceived can iterate without the lock while listeners register or
     * unregister; addIfAbsent keeps a listener from hearing an event twice.
     */
    private val listeners = CopyOnWriteArrayList<WebSdkInterfaceListener>()
    /**
     * Read from disk once, when the interface is built; after that memory is the source and each
     * change is written back.
     */
    private val samplingState: SamplingState = UnifiedSamplingStore.load(context)

    /**
     * Volatile because attachWebView sets it on the main thread while postEvent may read it from
     * any thread.
     */
    @Volatile
    private var webView: WebView? = null

    /**
     * Null until a web view is attached: events are then only kept.
     */
    private var webSdkState: WebSdkState? = null

    @SuppressLint("JavascriptInterface", "AddJavascriptInterface")
    override fun attachWebView(view: WebView) {
        // The bridge registration and the first use of the web view happen on the main thread, as
        // WebView requires; webSdkState is created last, so until this block runs events are kept
        // but no state handles them.
        runOnMain {
            // Android exposes the injected object to scripts only in pages loaded after this call.
            view.addJavascriptInterface(SdkJavascriptBridge(this), JS_INTERFACE_NAME)
            webView = view
            Logging.log(Logging.LogLevel.INFO, LogTags.TRIGGER_CODE, "Unified sampling attached to a web view")
            synchronized(lock) {
                webSdkState = SdkEventDispatcher(this)
            }
        }
    }

    override fun registerSdkEventListener(listener: WebSdkInterfaceListener) {
        listeners.addIfAbsent(listener)
    }

    override fun unregisterSdkEventListener(listener: WebSdkInterfaceListener) {
        listeners.remove(listener)
    }

    /**
     * Only SdkEvent instances are kept and saved; any other BaseEvent reaches just the current
     * state. With no web view attached, webSdkState is null and the ?. call leaves it null.
     */
    override fun logEvent(event: BaseEvent) {
        synchronized(lock) {
            if (event is SdkEvent) {
                samplingState.addEvents(listOf(event))
                UnifiedSamplingStore.save(context, samplingState)
            }
            webSdkState = webSdkState?.handleEvent(event)
        }
    }

    override fun getEvents(): ArrayList<SdkEvent> {
        synchronized(lock) {
            // Returns a copy, so callers such as postAllEvents can iterate after the lock is
            // released.
            return ArrayList(samplingState.getSortedEvents())
        }
    }

    override fun reset() {
        synchronized(lock) {
            // The cleared list is saved at once; webSdkState keeps its current value.
            samplingState.clear()
            UnifiedSamplingStore.save(context, samplingState)
        }
    }

    /**
     * The sampling data the page reads: every kept event, oldest first.
     */
    override fun getSamplingData(): String {
        synchronized(lock) {
            samplingState.getSortedEvents()
            // Gson serializes the whole samplingState object, so the page receives the JSON of its
            // fields rather than a bare array.
            return gson.toJson(samplingState)
        }
    }

    /**
     * An event from the page, as JSON. Its invite and survey events are kept; the current state and
     * the listeners hear of every event.
     */
    override fun onDataReceived(s: String?) {
        // Declared outside the try so the log and listener calls below can use it; they are
        // reached only when parsing succeeded.
        val type: SdkEventType
        try {
            // Gson returns null for a null or empty string, which ends the call without logging or
            // notifying anyone.
            val event = gson.fromJson(s, SdkEvent::class.java) ?: return
            type = event.type
            synchronized(lock) {
                // Page events outside stateChangeTypes are not kept, but still go to webSdkState
                // and to the listeners.
                if (type in stateChangeTypes) {
                    samplingState.addEvents(listOf(event))
                    UnifiedSamplingStore.save(context, samplingState)
                }
                webSdkState = webSdkState?.handleEvent(event)
            }
        } catch (e: Exception) {
            // Malformed JSON, or any exception from the state or from saving, is logged with the
            // raw string, and the listeners are not told.
            Logging.log(Logging.LogLevel.ERROR, LogTags.TRIGGER_CODE, "Could not read the web SDK event: $s", e)
            return
        }
        Logging.log(Logging.LogLevel.DEBUG, LogTags.TRIGGER_CODE, "Web SDK event received: $type")
        // Listeners run after the lock is released, so a slow listener does not hold up logEvent
        // or getEvents on other threads. SurveyCompleted triggers both callbacks; a type outside
        // stateChangeTypes triggers only onWebSDKEventReceived.
        for (listener in listeners) {
            listener.onWebSDKEventReceived(type)
            if (type in stateChangeTypes) {
                listener.onStateChangeRequested(type)
            }
        }
    }

    /**
     * Sends one event to the attached page.
     */
    fun postEvent(event: BaseEvent) {
        val view = webView ?: return
        val script = "window.postMessage(" + event.json + ", '*');"
        // The script is built on the calling thread and evaluated on the main thread, on the web
        // view captured above even if another is attached in between.
        runOnMain { view.evaluateJavascript(script, null) }
    }

    /**
     * Sends every kept event to the attached page, oldest first.
     */
    fun postAllEvents() {
        // Each kept event becomes its own window message, so three kept events give the page three
        // messages.
        for (event in getEvents()) {
            postEvent(event)
        }
    }

    /**
     * Sends the custom parameters (CPPs) to the attached page, one CustomParameter event each.
     */
    fun postCustomParameters() {
        // A null map or an empty one sends nothing; two parameters send two separate
        // CustomParameter messages.
        val cpps = Core.getAllCPPs() ?: return
        for ((key, value) in cpps) {
            val event = MobSdkEvent(SdkEventType.CustomParameter, "")
            event.addCustomParameter(key, value)
            postEvent(event)
        }
    }

    private fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs before this call returns; elsewhere it is queued and
        // runs later, so callers cannot rely on it having run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }
}
