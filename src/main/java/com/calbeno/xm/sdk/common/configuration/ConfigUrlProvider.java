/*
 * It has a single method, so a Kotlin or Java lambda can supply the URL.
 */
package com.calbeno.xm.sdk.common.configuration;

/**
 * Supplies the address RemoteConfigManager fetches the configuration from. A null URL stops the
 * fetch.
 */
public interface ConfigUrlProvider {
    String getUrl();
}
