/* Stand-in for androidx.work.Worker (not available here): only the members this SDK uses. */
package androidx.work;

import android.content.Context;

/** A worker whose work is a single synchronous doWork() call. */
public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public abstract Result doWork();
}
