/*
 * Asks ConnectivityManager for the active network on each call and maps its legacy type constant
 * to one of three values; nothing is cached.
 */
package com.calbeno.xm.sdk.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kinds of network StateManager keeps time for. DISABLED is no connection at all.
 */
public enum NetworkType {
    WIFI,
    CELLULAR,
    DISABLED;

    /**
     * Ethernet counts as WIFI; any other connected transport, or no connection, as DISABLED.
     */
    @SuppressWarnings("deprecation")
    public static NetworkType of(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as having no active network.
        NetworkInfo activeNetworkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // A network that is present but not yet connected also yields DISABLED.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            return DISABLED;
        }

        switch (activeNetworkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return CELLULAR;
            default:
                return DISABLED;
        }
    }
}
