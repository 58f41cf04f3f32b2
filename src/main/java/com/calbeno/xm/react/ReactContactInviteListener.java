/*
 * Contact invite listener installed when JavaScript enables a CONTACT custom invite. It keeps the
 * default invite events and adds events asking JavaScript to show, hide or mark invalid its own
 * invite UI.
 */
package com.calbeno.xm.react;

import com.facebook.react.bridge.ReactContext;
import com.calbeno.xm.sdk.common.configuration.EligibleMeasureConfigurations;
import com.calbeno.xm.sdk.common.storyEngine.listeners.CustomContactInviteListener;

public class ReactContactInviteListener extends CustomInviteListener implements CustomContactInviteListener {
    public ReactContactInviteListener(ReactContext context) {
        super(context);
    }

    @Override
    public void showInvite(EligibleMeasureConfigurations eligibleMeasureConfigurations) {
        sendEvent("shouldShowCustomInvite", eligibleMeasureConfigurations);
    }

    /**
     * Format, missing and client contact errors all map to the same shouldSetInvalidInput event.
     * None carries a survey id, since null is passed.
     */
    @Override
    public void onContactFormatError() {
        sendEvent("shouldSetInvalidInput", null);
    }

    @Override
    public void onContactMissing() {
        sendEvent("shouldSetInvalidInput", null);
    }

    @Override
    public void onInviteCancelledWithNetworkError() {
        sendEvent("shouldHideCustomInvite", null);
    }

    @Override
    public void onContactClientError() {
        sendEvent("shouldSetInvalidInput", null);
    }
}
