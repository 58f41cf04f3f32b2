/* Stand-in for androidx.work.WorkManager (not available here): only the members this SDK uses. */
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs enqueued work once its initial delay has passed, on a background thread ("WorkManager")
 * whose Handler follows the system clock, so under Robolectric the work runs when a test advances
 * the clock. Work is not persisted: it is lost with the process. One instance per application.
 */
public final class WorkManager {
    private static final String TAG = "WorkManager";
    private static WorkManager instance;

    private final Context context;
    private final Handler handler;
    /** The runnables of work that has not started yet, by request. */
    private final Map<WorkRequest, Runnable> pending = new HashMap<>();

    private WorkManager(Context context) {
        this.context = context;
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /** The instance of the context's application; a new application gets a new instance. */
    public static synchronized WorkManager getInstance(Context context) {
        Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != applicationContext) {
            instance = new WorkManager(applicationContext);
        }
        return instance;
    }

    /** Runs the request's worker after the request's initial delay. */
    public void enqueue(final WorkRequest request) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (pending) {
                    if (pending.remove(request) == null) {
                        return;
                    }
                }
                runWorker(request);
            }
        };
        synchronized (pending) {
            pending.put(request, run);
        }
        handler.postDelayed(run, request.getInitialDelayMillis());
    }

    /** Cancels the work carrying the tag that has not started yet. */
    public void cancelAllWorkByTag(String tag) {
        List<Runnable> cancelled = new ArrayList<>();
        synchronized (pending) {
            for (WorkRequest request : new ArrayList<>(pending.keySet())) {
                if (request.getTags().contains(tag)) {
                    cancelled.add(pending.remove(request));
                }
            }
        }
        for (Runnable run : cancelled) {
            handler.removeCallbacks(run);
        }
    }

    private void runWorker(WorkRequest request) {
        try {
            Constructor<? extends ListenableWorker> constructor =
                    request.getWorkerClass().getDeclaredConstructor(Context.class, WorkerParameters.class);
            constructor.setAccessible(true);
            ListenableWorker worker = constructor.newInstance(context,
                    new WorkerParameters(request.getId(), request.getInputData(), request.getTags()));
            if (worker instanceof Worker) {
                ListenableWorker.Result result = ((Worker) worker).doWork();
                Log.d(TAG, request.getWorkerClass().getName() + " finished: " + result);
            }
        } catch (Exception e) {
            Log.e(TAG, "Work " + request.getWorkerClass().getName() + " failed", e);
        }
    }
}
