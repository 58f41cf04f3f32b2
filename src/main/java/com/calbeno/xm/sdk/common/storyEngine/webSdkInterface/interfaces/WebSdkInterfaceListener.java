package com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.interfaces;

import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.enums.SdkEventType;

/**
 * Told about the events that the SDK of a bridged web page sends.
 */
public interface WebSdkInterfaceListener {
    /**
     * The page reported an invite or survey event that the mobile SDK should act on, for example
     * SurveyCompleted.
     */
    void onStateChangeRequested(SdkEventType eventType);

    /**
     * The page sent an event, of any type.
     */
    void onWebSDKEventReceived(SdkEventType eventType);
}
