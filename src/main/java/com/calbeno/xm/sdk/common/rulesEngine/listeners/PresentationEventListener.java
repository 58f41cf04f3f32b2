/*
 * Callbacks for one presentation item: before it appears, once shown, and when presentation stops.
 */
package com.calbeno.xm.sdk.common.rulesEngine.listeners;

import com.calbeno.xm.sdk.common.rulesEngine.events.PresentationItem;

public interface PresentationEventListener {

    void willPresent(PresentationItem item);

    void didPresent(PresentationItem item);

    void didStopPresenting(PresentationItem item);
}
