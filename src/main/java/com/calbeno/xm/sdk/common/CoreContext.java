/*
 * Holds one lazily created CoreContext per process, plus static settings that can be changed
 * before that instance exists. The instance carries the current application and configuration, a
 * web-SDK event handler that starts as a no-op, and a dispatcher that keeps broadcasts within this
 * app. setApplication has to run before getIsTablet means anything and before the dispatcher can
 * send anything. getInstance(Context) fills in the application on first use. The ingestion session
 * id is created lazily under the class lock and cleared so that a new one is made.
 */
package com.calbeno.xm.sdk.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.calbeno.xm.sdk.common.configuration.IConfiguration;
import com.calbeno.xm.sdk.common.constants.LogTags;
import com.calbeno.xm.sdk.common.storyEngine.enums.Datacenters;
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.NoOpSdkEventHandler;
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.interfaces.SdkEventHandler;
import com.calbeno.xm.sdk.common.storyEngine.webSdkInterface.interfaces.WebSdkInterfaceListener;
import com.calbeno.xm.sdk.predictive.R;

import java.util.UUID;

/**
 * The process-wide state of the SDK: the application, the configuration of the current start, and
 * the settings that hold before any start (event log switch, datacenter, ingestion session id).
 */
public class CoreContext {
    private static final Object INSTANCE_LOCK = new Object();
    /**
     * Volatile so that double-checked locking works: a thread that reads a non-null value sees a
     * fully built object.
     */
    private static volatile CoreContext instance;

    private static volatile boolean isEventLogEnabled = true;
    private static volatile Datacenters datacenter = Datacenters.DEFAULT;
    /**
     * Not volatile, because every read and write of it goes through the two synchronized static
     * methods below.
     */
    private static String eventIngestionSessionId;

    private volatile Application application;
    private volatile IConfiguration configuration;
    /**
     * Filled from resources in setApplication and false until then.
     */
    private boolean isTablet;
    private volatile SdkEventHandler sdkEventHandler = new NoOpSdkEventHandler();
    private final BroadcastIntentDispatcher broadcastIntentDispatcher = new BroadcastIntentDispatcher();

    private CoreContext() {
    }

    public static CoreContext getInstance() {
        // The outer check skips the lock once the instance exists. The inner check, made under the
        // lock, stops two racing threads from each creating an instance.
        if (instance == null) {
            synchronized (INSTANCE_LOCK) {
                if (instance == null) {
                    instance = new CoreContext();
                }
            }
        }
        return instance;
    }

    /**
     * The shared instance; when it has no application yet, it takes the context's.
     */
    public static CoreContext getInstance(Context context) {
        CoreContext coreContext = getInstance();
        // An application that is already set is never replaced here. A context whose
        // getApplicationContext is not an Application leaves the field null.
        if (coreContext.application == null && context != null
                && context.getApplicationContext() instanceof Application) {
            coreContext.setApplication((Application) context.getApplicationContext());
        }
        return coreContext;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application application) {
        this.application = application;
        // The tablet flag is read from resources once, each time an application is set.
        this.isTablet = application.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * @return the configuration of the current start, or null before the first start
     */
    public IConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    public boolean getIsTablet() {
        return isTablet;
    }

    public BroadcastIntentDispatcher getBroadcastIntentDispatcher() {
        return broadcastIntentDispatcher;
    }

    /**
     * The handler of the events shared with a web page's SDK; it ignores everything until a start
     * installs the real one.
     */
    public SdkEventHandler getSdkEventHandler() {
        return sdkEventHandler;
    }

    public void setSdkEventHandler(SdkEventHandler sdkEventHandler) {
        // Only the field is replaced; listeners registered with the previous handler are not
        // passed on to this one.
        this.sdkEventHandler = sdkEventHandler;
    }

    public void registerSdkEventListener(WebSdkInterfaceListener listener) {
        sdkEventHandler.registerSdkEventListener(listener);
    }

    public void unregisterSdkEventListener(WebSdkInterfaceListener listener) {
        sdkEventHandler.unregisterSdkEventListener(listener);
    }

    public static boolean getIsEventLogEnabled() {
        return isEventLogEnabled;
    }

    public static void setIsEventLogEnabled(boolean enabled) {
        isEventLogEnabled = enabled;
    }

    /**
     * @return the datacenter set through Core.setDatacenter, DEFAULT when none was set
     */
    public static Datacenters getDatacenter() {
        return datacenter;
    }

    public static void setDatacenter(Datacenters newDatacenter) {
        datacenter = newDatacenter;
    }

    /**
     * The id that groups the ingestion events of one session; made on first use after the last
     * session ended.
     */
    public static synchronized String getEventIngestionSessionId() {
        if (eventIngestionSessionId == null) {
            // Repeated calls return the same id. After clearEventIngestionSessionId, the next call
            // creates a new one.
            eventIngestionSessionId = UUID.randomUUID().toString();
        }
        return eventIngestionSessionId;
    }

    public static synchronized void clearEventIngestionSessionId() {
        eventIngestionSessionId = null;
    }

    /**
     * Sends broadcasts to the receivers of this app only.
     */
    public class BroadcastIntentDispatcher {
        public void sendBroadcast(Intent intent) {
            // Copied into a local once, so the null check and both uses below see the same
            // application.
            Application app = application;
            if (app == null) {
                Logging.log(Logging.LogLevel.WARN, LogTags.SDK_COMMON, "No application: broadcast " + intent.getAction() + " dropped");
                return;
            }
            // Naming the package makes the broadcast explicit, so receivers in other apps do not
            // get it.
            intent.setPackage(app.getPackageName());
            app.sendBroadcast(intent);
        }
    }
}
