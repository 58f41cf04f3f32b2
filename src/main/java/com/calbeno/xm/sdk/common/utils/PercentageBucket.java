/*
 * The constants run from smallest to largest share, so their ordinals rise with it.
 */
package com.calbeno.xm.sdk.common.utils;

/**
 * How much of the measured time was spent on one network type: NONE under 0.5%, LOW under 33%, MED
 * under 67%, HIGH under 99.5%, ALL from 99.5% up.
 */
public enum PercentageBucket {
    NONE,
    LOW,
    MED,
    HIGH,
    ALL
}
