/*
 * Abstract Activity through which the invite screens reach their host: a concrete subclass reacts
 * to presses and the terms link, owns the progress dialog and supplies the configuration.
 */
package com.calbeno.xm.sdk.predictive.tracker.app.invite;

import android.app.Activity;

import com.calbeno.xm.sdk.common.configuration.IConfiguration;

/**
 * The activity that hosts the invite screens. The views call back into it for clicks and the
 * progress dialog, and read the configuration from it; the states receive it with every event.
 */
public abstract class AbstractInviteActivityDelegate extends Activity {

    /**
     * Button 0 is the positive (left) button and 1 the negative (right) one.
     */
    public abstract void onButtonPressed(int buttonIndex);

    /**
     * The X button, reported apart from the two indexed buttons.
     */
    public abstract void onButtonXPressed();

    public abstract void onTermsClick();

    public abstract void showProgressDialog();

    public abstract void dismissProgressDialog();

    public abstract boolean getIsProgressDialogShowing();

    public abstract IConfiguration getConfiguration();
}
