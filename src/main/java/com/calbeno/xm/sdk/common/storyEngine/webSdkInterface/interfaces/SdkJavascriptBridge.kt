package com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.interfaces

import android.webkit.JavascriptInterface

/**
 * Object exposed to the web view's JavaScript; forwards posted messages to the callback
 * and answers with the current sampling data.
 */
internal class SdkJavascriptBridge(
    private val callback: SamplingDataListener
) {
    /**
     * Both overloads return the current sampling data. This one first passes the message, which
     * may be null, to the callback.
     */
    @JavascriptInterface
    fun postMessage(s: String?): String {
        callback.onDataReceived(s)
        return callback.getSamplingData()
    }

    @JavascriptInterface
    fun postMessage(): String {
        return callback.getSamplingData()
    }
}
