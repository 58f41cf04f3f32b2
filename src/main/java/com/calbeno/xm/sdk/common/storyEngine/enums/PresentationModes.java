/*
 * Lists the two ways a survey can be presented.
 */
package com.calbeno.xm.sdk.common.storyEngine.enums;

/**
 * How a survey is shown: over the whole screen, or in a dialog over the app.
 */
public enum PresentationModes {
    FULLSCREEN,
    MODAL
}
