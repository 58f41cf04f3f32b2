/*
 * Callback pair for supplying sampling data as a string and receiving a string reply.
 */
package com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.interfaces;

public interface SamplingDataListener {
    String getSamplingData();

    void onDataReceived(String s);
}
