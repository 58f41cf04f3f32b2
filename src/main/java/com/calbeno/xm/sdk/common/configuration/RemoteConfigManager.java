/*
 * Downloads a remote configuration and caches its text in SharedPreferences. fetchConfiguration
 * asks the ConfigUrlProvider for a URL, wraps the caller's callback in one that logs each outcome,
 * and runs an AsyncHttpRequest; results arrive through the callback, not a return value.
 * cacheConfig, getCachedConfig and hasCachedConfig share one key in the prefs given to the
 * constructor, which getPrefs can supply.
 */
package com.calbeno.xm.sdk.common.configuration;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.network.AsyncHttpRequest;
import com.calbeno.xm.sdk.common.network.RequestCallback;
import com.calbeno.xm.sdk.common.network.RequestCallbackError;

public class RemoteConfigManager {
    private SharedPreferences prefs;
    private ConfigUrlProvider urlSource;

    private static final String REMOTE_CONFIG_PREFS_NAME = "com.calbeno.xm.sdk.common.configuration.RemoteConfiguration";
    private static final String CACHED_CONFIG_KEY = "cachedRemoteConfig";

    public RemoteConfigManager(SharedPreferences prefs, ConfigUrlProvider urlSource) {
        this.prefs = prefs;
        this.urlSource = urlSource;
    }

    /**
     * Each wrapper method logs and then forwards the same arguments unchanged, so the caller sees
     * exactly what the request reported.
     */
    @SuppressWarnings("Duplicates")
    private AsyncHttpRequest createLoggingRequest(final Application application, final RequestCallback callback) {
        RequestCallback loggingCallback = new RequestCallback() {
            @Override
            public void onCachedResult(String data) {
                Logging.log(Logging.LogLevel.INFO, LogTags.CONFIG, "fetchConfiguration.onCachedResult()");
                callback.onCachedResult(data);
            }

            @Override
            public void onSuccess(String data) {
                Logging.log(Logging.LogLevel.INFO, LogTags.CONFIG, "fetchConfiguration.onSuccess()");
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(int code, RequestCallbackError error) {
                Logging.log(Logging.LogLevel.ERROR, LogTags.CONFIG, "fetchConfiguration.onFailure(). errorCode: " + code);
                callback.onFailure(code, error);
            }
        };

        return new AsyncHttpRequest(application, loggingCallback);
    }

    public void fetchConfiguration(Application application, RequestCallback callback) {
        // getUrl is read twice, once for this check and once for the request below.
        if (urlSource != null && urlSource.getUrl() != null) {
            AsyncHttpRequest request = createLoggingRequest(application, callback);
            try {
                String url = urlSource.getUrl();

                Logging.log(Logging.LogLevel.INFO, LogTags.CONFIG, String.format("Fetching configuration at %s", url));
                request.execute(url);
            } catch (Exception ex) {
                // A throw while starting the request is reported through onFailure with code -1
                // and CLIENT_ERROR, the same path the caller handles for a failed download.
                Logging.log(Logging.LogLevel.ERROR, LogTags.CONFIG, ex.getMessage(), ex);
                callback.onFailure(-1, RequestCallbackError.CLIENT_ERROR);
            }
        } else {
            // In this branch the callback is never invoked, so a caller waiting on it gets no
            // result.
            Logging.log(Logging.LogLevel.ERROR, LogTags.CONFIG, "Missing URL for configuration manager. Aborting config download.");
        }
    }

    public boolean hasCachedConfig() {
        // An empty string is the default, so an empty cached value counts the same as no cache.
        return !prefs.getString(CACHED_CONFIG_KEY, "").equals("");
    }

    public void cacheConfig(String data) {
        Logging.alwaysLog(Logging.LogLevel.INFO, LogTags.CONFIG, "Persisting valid Remote configuration :" + data);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CACHED_CONFIG_KEY, data);
        // commit writes synchronously, so the cache is stored by the time this returns.
        editor.commit();
    }

    public String getCachedConfig() {
        return prefs.getString(CACHED_CONFIG_KEY, "");
    }

    public static SharedPreferences getPrefs(Context ctx) {
        // Passing the result to the constructor makes every manager share this one cache file.
        return ctx.getSharedPreferences(REMOTE_CONFIG_PREFS_NAME, Context.MODE_PRIVATE);
    }
}
