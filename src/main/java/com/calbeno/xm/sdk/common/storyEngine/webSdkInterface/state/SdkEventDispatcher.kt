/*
 * A WebSdkState that forwards events to the WebSdkInterface. It posts custom parameters and all
 * events once when created, and again whenever an SDKReady event arrives.
 */
package com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.state

import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.WebSdkInterface
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.enums.SdkEventType
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.events.BaseEvent
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.events.MobSdkEvent

class SdkEventDispatcher(webSdkInterface: WebSdkInterface) : WebSdkState {
    private val sdk = webSdkInterface

    init {
        sdk.postCustomParameters()
        sdk.postAllEvents()
    }

    override fun handleEvent(event: BaseEvent?): WebSdkState {
        when (event?.type) {
            SdkEventType.SDKReady -> {
                sdk.postCustomParameters()
                sdk.postAllEvents()
            }
            else -> {
                // Any other event, including null, is posted only when it comes from the mobile
                // SDK, and the state always stays the same.
                if (event is MobSdkEvent) {
                    sdk.postEvent(event)
                }
            }
        }
        return this
    }
}
