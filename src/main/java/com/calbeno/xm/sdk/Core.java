/*
 * Every start path ends in startWithJson or onRemoteConfiguration. Both call validProducts and
 * then startProducts, and every failure goes through failToStart, which changes no state.
 * initializeCore runs its setup once, before the first configuration is parsed. startProducts
 * swaps the shared configuration and starts, updates or stubs each product under START_LOCK.
 * Outside the lock it then logs the event, calls BaseProduct.onCoreStarted and tells the listener.
 * The CPP and reset calls go through BaseProduct's queue and read or write the map persisted by
 * PersistedCpps.
 */
package com.calbeno.xm.sdk;

import android.app.Application;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.calbeno.xm.sdk.common.CoreContext;
import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.configuration.Configuration;
import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.configuration.PersistedCpps;
import com.calbeno.xm.sdk.common.configuration.RemoteConfigManager;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.environment.AbstractBaseEnvironment;
import com.calbeno.xm.sdk.common.environment.Environment;
import com.calbeno.xm.sdk.common.exception.UncaughtExceptionHandler;
import com.calbeno.xm.sdk.common.ingestionEventLogging.EventLogger;
import com.calbeno.xm.sdk.common.ingestionEventLogging.model.Event;
import com.calbeno.xm.sdk.common.network.RequestCallback;
import com.calbeno.xm.sdk.common.network.RequestCallbackError;
import com.calbeno.xm.sdk.common.product.Product;
import com.calbeno.xm.sdk.common.stateTracking.StateManager;
import com.calbeno.xm.sdk.common.storyEngine.enums.Datacenters;
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.WebSdkInterface;
import com.calbeno.xm.sdk.common.utils.Util;
import com.calbeno.xm.sdk.internal.BaseProduct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's entry point: starts it from a local or remote configuration, keeps the custom
 * parameters (CPPs) and holds its settings.
 *
 * A start validates the configuration against every product, parses it, and prepares each product
 * whose section is valid; the others get their stub instance. The listener then hears whether the
 * SDK started. Calls to the products made before the first start are queued and run after it.
 */
public final class Core {
    /**
     * The configuration file that start(app) reads from the app's assets.
     */
    private static final String DEFAULT_CONFIGURATION_FILE = "calbeno_configuration.json";

    /**
     * Used when no container is set or a blank one is given; it goes into the configurator path of
     * site key and app id starts.
     */
    private static final String DEFAULT_CONTAINER = "default";

    /**
     * The start method is recorded with the SDK_STARTED or CONFIG_UPDATED event and in the start
     * log line; a fall back to the cache keeps the method of the remote start that failed.
     */
    private static final String METHOD_FILE = "file";
    private static final String METHOD_JSON = "json";
    private static final String METHOD_URL = "url";
    private static final String METHOD_SITE_KEY = "siteKey";
    private static final String METHOD_APP_ID = "appId";

    /**
     * CONFIGURATION_FILE_NOT_FOUND comes only from startWithConfiguration.
     * REMOTE_CONFIGURATION_UNAVAILABLE comes either as a failure or, after a successful cached
     * start, through the two-argument onSDKStarted.
     */
    public enum CalbenoError {
        /**
         * The configuration is not a JSON object, or no product has a valid section in it.
         */
        INVALID_CONFIGURATION,
        /**
         * The configuration file is not in the app's assets.
         */
        CONFIGURATION_FILE_NOT_FOUND,
        /**
         * The remote configuration could not be fetched or was not valid.
         */
        REMOTE_CONFIGURATION_UNAVAILABLE
    }

    /**
     * Told, on the thread that completed the start (the main thread for remote starts), how a start
     * ended.
     */
    public interface CalbenoSDKListener {
        /**
         * Called when the start used exactly the configuration it was asked to use.
         */
        void onSDKStarted();

        /**
         * The SDK started, but not as asked: for example from the cached configuration because the
         * remote one could not be fetched.
         */
        void onSDKStarted(CalbenoError error, String message);

        /**
         * Called when no start happened; the configuration and products of any earlier start are
         * left as they were.
         */
        void onSDKFailedToStart(CalbenoError error, String message);
    }

    /**
     * Guards the one-time setup and the configuration and product swap, so starts that finish on
     * different threads can't interleave the starting and stopping of products.
     */
    private static final Object START_LOCK = new Object();

    /**
     * The same three instances serve the whole process and are always visited in this order, so
     * startedProducts can track them across starts.
     */
    private static final List<Product> products = Arrays.<Product>asList(
            new Predictive(),
            new SurveyManagement(),
            new StoryEngine());

    /**
     * The products prepared by a start, as opposed to those running as stubs.
     */
    private static final Set<Product> startedProducts = new HashSet<>();

    /**
     * Each use copies it into a local first, so a concurrent setSDKListener(null) can't clear it
     * between the null check and the call.
     */
    private static volatile CalbenoSDKListener sdkListener;
    /**
     * Read only when a site key or app id start builds its URL; a change doesn't affect a fetch
     * already under way.
     */
    private static volatile String configurationContainer = DEFAULT_CONTAINER;
    /**
     * Guarded by START_LOCK and only ever set to true, so later starts skip setup even when they
     * pass another Application.
     */
    private static boolean coreInitialized;

    private Core() {
    }

    //region Start

    /**
     * Starts the SDK with the default configuration file from the app's assets.
     */
    public static void start(Application application) {
        startWithConfiguration(application, DEFAULT_CONFIGURATION_FILE);
    }

    /**
     * Starts the SDK with the named configuration file from the app's assets.
     */
    public static void startWithConfiguration(Application application, String fileName) {
        String json;
        // try-with-resources closes the asset stream. Any IOException, not only a missing file, is
        // reported as CONFIGURATION_FILE_NOT_FOUND, and on this path initializeCore has not run.
        try (InputStream in = application.getAssets().open(fileName)) {
            json = readFully(in);
        } catch (IOException e) {
            Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.CONFIG, "Could not read configuration file " + fileName, e);
            failToStart(CalbenoError.CONFIGURATION_FILE_NOT_FOUND, "Configuration file not found: " + fileName, Event.REASON_CONFIG_ERROR);
            return;
        }
        // Without an error or message, a successful file start calls the no-argument onSDKStarted.
        startWithJson(application, json, METHOD_FILE, null, null);
    }

    public static void startWithConfigurationJSON(Application application, String json) {
        // A null string fails as "not a JSON object", because validProducts returns null for it.
        startWithJson(application, json, METHOD_JSON, null, null);
    }

    /**
     * Fetches the configuration from the URL and starts with it; when that fails, starts with the
     * configuration cached by the last successful fetch.
     */
    public static void startWithConfigurationUrl(Application application, String url) {
        startRemote(application, url, METHOD_URL);
    }

    /**
     * Fetches the configuration of the site key's current container from the configurator.
     */
    public static void startWithSiteKey(Application application, String siteKey) {
        String configurator = Environment.getAsString(AbstractBaseEnvironment.EnvItemTypes.CALBENO_SDK_CONFIGURATOR_URL);
        // With a configurator URL C, site key K and the default container, this fetches
        // C/sites/K/containers/default/config, where each inserted value first passes through
        // Util.encode.
        startRemote(application, configurator + "/sites/" + Util.encode(siteKey)
                + "/containers/" + Util.encode(configurationContainer) + "/config", METHOD_SITE_KEY);
    }

    /**
     * Fetches the configuration of the app's current container from the configurator; the key
     * authorizes the app id.
     */
    public static void startWithAppId(Application application, String appId, String appKey) {
        String configurator = Environment.getAsString(AbstractBaseEnvironment.EnvItemTypes.CALBENO_SDK_CONFIGURATOR_URL);
        // The app key travels as the key query parameter; all three inserted values pass through
        // Util.encode.
        startRemote(application, configurator + "/apps/" + Util.encode(appId)
                + "/containers/" + Util.encode(configurationContainer) + "/config?key=" + Util.encode(appKey), METHOD_APP_ID);
    }

    public static void setSDKListener(CalbenoSDKListener listener) {
        // Only starts that end after this call reach the new listener; null silences them.
        sdkListener = listener;
    }

    private static void startRemote(final Application application, final String url, final String method) {
        // Runs before the fetch so that the context and event logging exist when the callbacks log
        // their events.
        initializeCore(application);
        // The manager caches in the app's preferences, and the supplier always returns the URL
        // fixed at this call.
        final RemoteConfigManager manager = new RemoteConfigManager(RemoteConfigManager.getPrefs(application), () -> url);
        manager.fetchConfiguration(application, new RequestCallback() {
            @Override
            public void onCachedResult(String data) {
                // A cached result is validated like a fetched one and, when valid, is written back
                // to the cache.
                onRemoteConfiguration(application, manager, data, method);
            }

            @Override
            public void onSuccess(String data) {
                onRemoteConfiguration(application, manager, data, method);
            }

            @Override
            public void onFailure(int code, RequestCallbackError error) {
                // For a server error with code 503, the reason is REASON_SERVER_ERROR followed by
                // "503"; a network error gives REASON_NO_NETWORK with no code.
                EventLogger.logEvent(new Event(Event.EventType.START_WITH_REMOTE_CONFIG_FAILURE)
                        .addData(Event.KEY_REASON, error == RequestCallbackError.NETWORK_ERROR
                                ? Event.REASON_NO_NETWORK : Event.REASON_SERVER_ERROR + code));
                // Falls back instead of failing, so an app that fetched a valid configuration once
                // can still start without the network.
                startFromCache(application, manager, method,
                        "Could not fetch the remote configuration (" + error + ", code " + code + ")");
            }
        });
    }

    private static void onRemoteConfiguration(Application application, RemoteConfigManager manager, String data, String method) {
        List<Product> validProducts = validProducts(data);
        // Unlike startWithJson, non-JSON and no-valid-product data are handled alike: both log a
        // config error and fall back to the cache.
        if (validProducts == null || validProducts.isEmpty()) {
            EventLogger.logEvent(new Event(Event.EventType.START_WITH_REMOTE_CONFIG_FAILURE)
                    .addData(Event.KEY_REASON, Event.REASON_CONFIG_ERROR));
            startFromCache(application, manager, method, "The remote configuration is not valid");
            return;
        }
        // Written only after validation, so the cache never receives data in which no product's
        // section is valid.
        manager.cacheConfig(data);
        EventLogger.logEvent(new Event(Event.EventType.START_WITH_REMOTE_CONFIG));
        // A fresh remote configuration passes no error, so the listener hears the plain
        // onSDKStarted.
        startProducts(application, data, validProducts, method, null, null);
    }

    private static void startFromCache(Application application, RemoteConfigManager manager, String method, String message) {
        if (!manager.hasCachedConfig()) {
            // Without a cache, the caller's message goes out with
            // REMOTE_CONFIGURATION_UNAVAILABLE.
            failToStart(CalbenoError.REMOTE_CONFIGURATION_UNAVAILABLE, message, Event.REASON_REMOTE_CONFIG_ERROR);
            return;
        }
        Logging.alwaysLog(Logging.LogLevel.WARN, LogTags.CONFIG, message + ". Starting with the cached configuration.");
        EventLogger.logEvent(new Event(Event.EventType.START_WITH_CACHED_CONFIG));
        // The cached data is validated again. If it starts, the listener gets
        // REMOTE_CONFIGURATION_UNAVAILABLE with a message ending "; started with the cached
        // configuration". If not, the start fails with INVALID_CONFIGURATION.
        startWithJson(application, manager.getCachedConfig(), method, CalbenoError.REMOTE_CONFIGURATION_UNAVAILABLE,
                message + "; started with the cached configuration");
    }

    private static void startWithJson(Application application, String json, String method, CalbenoError startError, String startMessage) {
        initializeCore(application);
        List<Product> validProducts = validProducts(json);
        // Null and empty both fail with INVALID_CONFIGURATION, but with different messages, so the
        // log tells a parse failure from a configuration that has no usable section.
        if (validProducts == null) {
            failToStart(CalbenoError.INVALID_CONFIGURATION, "The configuration is not a JSON object", Event.REASON_CONFIG_ERROR);
        } else if (validProducts.isEmpty()) {
            failToStart(CalbenoError.INVALID_CONFIGURATION, "The configuration has no valid product section", Event.REASON_CONFIG_ERROR);
        } else {
            startProducts(application, json, validProducts, method, startError, startMessage);
        }
    }

    /**
     * @return the products whose section of the configuration is valid, or null when the
     * configuration is not a JSON object
     */
    private static List<Product> validProducts(String json) {
        try {
            // For example, "[1]" parses but is not an object and so yields null, while "{}"
            // passes. Products then validate the raw string themselves, not this parsed tree.
            JsonElement element = json == null ? null : JsonParser.parseString(json);
            if (element == null || !element.isJsonObject()) {
                return null;
            }
        } catch (JsonParseException e) {
            Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.CONFIG, "Configuration is not valid JSON: " + e.getMessage());
            return null;
        }
        List<Product> valid = new ArrayList<>();
        // Each product judges only its own section, so one invalid section doesn't keep the other
        // products from starting.
        for (Product product : products) {
            if (product.validateConfig(json)) {
                valid.add(product);
            }
        }
        return valid;
    }

    private static void startProducts(Application application, String json, List<Product> validProducts,
                                      String method, CalbenoError startError, String startMessage) {
        // Parsed before the lock, so a parse failure leaves the previous configuration and
        // products running untouched.
        Configuration configuration = Configuration.fromJson(json);
        if (configuration == null) {
            failToStart(CalbenoError.INVALID_CONFIGURATION, "The configuration could not be parsed", Event.REASON_CONFIG_ERROR);
            return;
        }

        boolean restarted;
        synchronized (START_LOCK) {
            CoreContext coreContext = CoreContext.getInstance();
            IConfiguration oldConfiguration = coreContext.getConfiguration();
            // Any earlier configuration makes this a restart: CONFIG_UPDATED is logged instead of
            // SDK_STARTED, and the old configuration goes to products that are already running.
            restarted = oldConfiguration != null;
            // The shared configuration, customer id, environment overrides and base config are all
            // replaced before any product runs, so the products read only the new values.
            coreContext.setConfiguration(configuration);
            EventLogger.setCustomerId(configuration.getCustomerId());
            Environment.instance().overrideEnvironmentFromConfig(configuration);
            BaseProduct.setConfig(configuration);

            for (Product product : products) {
                if (validProducts.contains(product)) {
                    // A product started earlier is updated in place with the old and new
                    // configurations instead of being prepared again.
                    if (startedProducts.contains(product)) {
                        product.completeProductInitialization(application, oldConfiguration, configuration);
                    } else if (product.prepareProduct(application, configuration)) {
                        startedProducts.add(product);
                    } else {
                        Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.SDK_LIB, "Could not prepare " + product.getClass().getSimpleName());
                        continue;
                    }
                    product.logFeatures(application, configuration);
                } else {
                    // remove is true only for a started product, so stopProduct runs once per
                    // started product; every invalid product then gets its stub.
                    if (startedProducts.remove(product)) {
                        product.stopProduct();
                    }
                    product.initStubInstance();
                }
            }
        }

        // Logged after the lock is released, so event logging doesn't run while other starts wait.
        EventLogger.logEvent(new Event(restarted ? Event.EventType.CONFIG_UPDATED : Event.EventType.SDK_STARTED)
                .addProperty(Event.KEY_CONFIGURATION_METHOD, method));
        Logging.alwaysLog(Logging.LogLevel.INFO, LogTags.SDK_LIB, "SDK started (" + method + ")");
        // Comes after every product has been prepared or stubbed, and before the listener hears of
        // the start.
        BaseProduct.onCoreStarted();

        CalbenoSDKListener listener = sdkListener;
        if (listener != null) {
            // startError is non-null only when startFromCache started from the cache.
            if (startError == null) {
                listener.onSDKStarted();
            } else {
                listener.onSDKStarted(startError, startMessage);
            }
        }
    }

    private static void failToStart(CalbenoError error, String message, String reason) {
        // Logs and reports the failure only; no product or configuration is changed.
        Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.SDK_LIB, "SDK failed to start: " + message);
        EventLogger.logEvent(new Event(Event.EventType.SDK_NOT_STARTED).addData(Event.KEY_REASON, reason));
        CalbenoSDKListener listener = sdkListener;
        if (listener != null) {
            listener.onSDKFailedToStart(error, message);
        }
    }

    /**
     * Sets up, on the first start, what every start needs: the context, the crash hook, event
     * logging, the activity callbacks and the web SDK event handler.
     */
    private static void initializeCore(Application application) {
        synchronized (START_LOCK) {
            // Every later call returns here, even one made with a different Application.
            if (coreInitialized) {
                return;
            }
            coreInitialized = true;
            CoreContext coreContext = CoreContext.getInstance();
            coreContext.setApplication(application);

            UncaughtExceptionHandler handler = UncaughtExceptionHandler.getInstance();
            // Replaces any handler the app installed earlier, but doesn't install itself twice.
            if (Thread.getDefaultUncaughtExceptionHandler() != handler) {
                Thread.setDefaultUncaughtExceptionHandler(handler);
            }

            EventLogger.initialize(application);
            // The flag makes this registration happen once; registering again would deliver every
            // activity callback twice.
            application.registerActivityLifecycleCallbacks(StateManager.getInstance());
            // resetState and unifySamplingForWebView later reach this handler through CoreContext.
            coreContext.setSdkEventHandler(new WebSdkInterface(application));
        }
    }

    //endregion

    //region CPPs

    /**
     * Sets a custom parameter; it is kept across starts and sent with surveys.
     */
    public static void addCPPValue(final String key, final String value) {
        // Queued until the SDK has started, then applied through updateCpps; a second call with
        // the same key overwrites the value.
        BaseProduct.submitRunnableOrAddToQueueIfSdkNotStarted(() -> updateCpps(cpps -> cpps.put(key, value)));
    }

    /**
     * Sets a custom parameter to the values joined by commas.
     */
    public static void setCPPValueFromArray(final String key, final String[] values) {
        BaseProduct.submitRunnableOrAddToQueueIfSdkNotStarted(() -> {
            // ["a","b"] is stored as "a,b" and an empty array as an empty value; a null array
            // throws inside the queued task.
            updateCpps(cpps -> cpps.put(key, String.join(",", values)));
            EventLogger.logEvent(new Event(Event.EventType.CUSTOM_CPP_SET_FROM_ARRAY));
        });
    }

    /**
     * Adds a value to a custom parameter's comma-separated values, or sets it when it has none.
     */
    public static void appendCPPValue(final String key, final String value) {
        BaseProduct.submitRunnableOrAddToQueueIfSdkNotStarted(() -> {
            updateCpps(cpps -> {
                String current = cpps.get(key);
                // A current "a" plus "b" gives "a,b", and a blank or missing current gives "b".
                // Values are not de-duplicated, so appending "a" to "a" gives "a,a".
                cpps.put(key, Util.isBlank(current) ? value : current + "," + value);
            });
            EventLogger.logEvent(new Event(Event.EventType.CUSTOM_CPP_APPENDED));
        });
    }

    public static void removeCPPValue(final String key) {
        // Removing a key that isn't there still reloads and saves the map.
        BaseProduct.submitRunnableOrAddToQueueIfSdkNotStarted(() -> updateCpps(cpps -> cpps.remove(key)));
    }

    /**
     * @return the value, or null before the SDK has started
     */
    public static String getCPPValue(String key) {
        Application application = startedApplication();
        // Reads the persisted map on every call, so a value set by a call still waiting in the
        // queue is not visible yet.
        return application == null ? null : PersistedCpps.load(application).getPersistedCPPs().get(key);
    }

    /**
     * @return a copy of all custom parameters, or null before the SDK has started
     */
    public static Map<String, String> getAllCPPs() {
        Application application = startedApplication();
        // A copy, so changing the returned map never reaches storage.
        return application == null ? null : new HashMap<>(PersistedCpps.load(application).getPersistedCPPs());
    }

    private interface CppUpdate {
        void apply(Map<String, String> cpps);
    }

    /**
     * Synchronized on Core, so two updates can't lose each other's load, change and save. It
     * relies on CoreContext already holding the application that initializeCore sets.
     */
    private static synchronized void updateCpps(CppUpdate update) {
        Application application = CoreContext.getInstance().getApplication();
        PersistedCpps cpps = PersistedCpps.load(application);
        update.apply(cpps.getPersistedCPPs());
        cpps.save(application);
    }

    private static Application startedApplication() {
        // Null until BaseProduct reports the core as started, even though CoreContext holds the
        // application from initializeCore on.
        return BaseProduct.isCoreStarted() ? CoreContext.getInstance().getApplication() : null;
    }

    //endregion

    //region Settings

    public static void setDebugLogEnabled(boolean enabled) {
        Logging.setDebugLogEnabled(enabled);
    }

    public static boolean isDebugLogEnabled() {
        return Logging.getDebugLogEnabled();
    }

    /**
     * Turns the logging of SDK events to the ingestion service on or off.
     */
    public static void setEventLogEnabled(boolean enabled) {
        CoreContext.setIsEventLogEnabled(enabled);
    }

    public static String getVersion() {
        return Environment.getAsString(AbstractBaseEnvironment.EnvItemTypes.CALBENO_SDK_VERSION);
    }

    /**
     * Sets the configurator container that later site key and app id starts fetch from.
     */
    public static void setConfigurationContainer(String container) {
        // Null or blank restores "default".
        configurationContainer = Util.isBlank(container) ? DEFAULT_CONTAINER : container;
    }

    public static String getConfigurationContainer() {
        return configurationContainer;
    }

    /**
     * Selects the datacenter by name ("EU" or "DEFAULT", any case); the environment switches to
     * that datacenter's endpoints. An unknown name is ignored.
     */
    public static void setDatacenter(String datacenter) {
        Datacenters newDatacenter;
        try {
            // For example, " eu " becomes EU, while null throws a NullPointerException that is
            // caught like an unknown name.
            newDatacenter = Datacenters.valueOf(datacenter.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException e) {
            Logging.alwaysLog(Logging.LogLevel.ERROR, LogTags.DATACENTER, "Unknown datacenter: " + datacenter);
            return;
        }
        CoreContext.setDatacenter(newDatacenter);
        Environment environment = Environment.instance();
        // The current environment is first mapped to its non-EU type, such as EU_PROD to PROD, and
        // then set again now that CoreContext holds the new datacenter.
        environment.setEnvironment(baseEnvType(environment.getEnvironment()));
    }

    /**
     * @return the name of the datacenter set with setDatacenter, "DEFAULT" when none was set
     */
    public static String getDatacenter() {
        return CoreContext.getDatacenter().name();
    }

    /**
     * Forgets the state the SDK has kept: each product's (criteria, tracking, stories, properties),
     * the custom parameters and the web SDK events.
     */
    public static void resetState() {
        BaseProduct.submitRunnableOrAddToQueueIfSdkNotStarted(() -> {
            // Queued until the SDK has started; the products are reset in their fixed order, then
            // the CPPs, then the web SDK events.
            for (Product product : products) {
                product.resetProductState();
            }
            // Clears the map and saves the empty result.
            updateCpps(Map::clear);
            CoreContext.getInstance().getSdkEventHandler().reset();
            EventLogger.logEvent(new Event(Event.EventType.TRACKER_RESET));
        });
    }

    /**
     * Shares sampling between the SDK and the web SDK of the page in the web view.
     */
    public static void unifySamplingForWebView(final WebView webView) {
        // Attaching waits until the SDK has started; the handler used comes from initializeCore.
        BaseProduct.submitRunnableOrAddToQueueIfSdkNotStarted(
                () -> CoreContext.getInstance().getSdkEventHandler().attachWebView(webView));
    }

    //endregion

    private static Environment.EnvTypes baseEnvType(Environment.EnvTypes envType) {
        // Maps EU types to their base types, such as EU_QA to QA; other types, such as PROD, come
        // back unchanged.
        switch (envType) {
            case EU_DEV:
                return Environment.EnvTypes.DEV;
            case EU_QA:
                return Environment.EnvTypes.QA;
            case EU_STAGING:
                return Environment.EnvTypes.STAGING;
            case EU_PROD:
                return Environment.EnvTypes.PROD;
            default:
                return envType;
        }
    }

    private static String readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Copies in chunks of up to 8192 bytes until read returns -1; an empty stream gives an
        // empty string.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // Decodes once, after the whole input is read, so a UTF-8 character split across two
        // chunks still decodes correctly.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
