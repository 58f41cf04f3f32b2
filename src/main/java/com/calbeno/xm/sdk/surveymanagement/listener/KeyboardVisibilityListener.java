package com.calbeno.xm.sdk.surveymanagement.listener;

/**
 * Told when the soft keyboard appears over or leaves an activity adjusted by LayoutAdjuster.
 */
public interface KeyboardVisibilityListener {
    /**
     * @param isVisible true when the keyboard has appeared, false when it has gone
     */
    void onVisibilityChanged(boolean isVisible);
}
