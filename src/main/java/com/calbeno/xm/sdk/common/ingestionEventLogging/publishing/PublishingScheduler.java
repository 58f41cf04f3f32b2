/*
 * Keeps the timing state for publishing. isTimeToSubmit gates each attempt, and
 * updateForTransmitStatus widens or resets the gap afterwards; both are synchronized because they
 * share the two fields.
 */
package com.calbeno.xm.sdk.common.ingestionEventLogging.publishing;

/**
 * Decides when the stored events are sent: at the first chance, then at most once per interval.
 * Each failed send doubles the interval up to MAX_INTERVAL_MILLIS; a successful one restores it.
 */
public class PublishingScheduler {

    static final long BASE_INTERVAL_MILLIS = 30 * 1000L;
    static final long MAX_INTERVAL_MILLIS = 60 * 60 * 1000L;

    private long intervalMillis = BASE_INTERVAL_MILLIS;

    /**
     * -1 marks that nothing was submitted yet, so the first call always answers true.
     */
    private long lastSubmitMillis = -1;

    /**
     * A true answer counts as a submission, so the next one waits a full interval.
     */
    public synchronized boolean isTimeToSubmit() {
        long now = System.currentTimeMillis();
        if (lastSubmitMillis < 0 || now - lastSubmitMillis >= intervalMillis) {
            lastSubmitMillis = now;
            return true;
        }
        return false;
    }

    public synchronized void updateForTransmitStatus(boolean success) {
        // From the 30 s base, failures in a row give 60 s, 120 s, 240 s and so on; the seventh
        // would reach 3840 s and is held at 3600 s.
        intervalMillis = success ? BASE_INTERVAL_MILLIS : Math.min(intervalMillis * 2, MAX_INTERVAL_MILLIS);
    }
}
