/*
 * State-machine step: each state takes an event and returns the state to move to.
 */
package com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.state;

import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.events.BaseEvent;

public interface WebSdkState {
    WebSdkState handleEvent(BaseEvent event);
}
