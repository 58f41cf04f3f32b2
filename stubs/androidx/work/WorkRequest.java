/* Stand-in for androidx.work.WorkRequest (not available here): only the members this SDK uses. */
package androidx.work;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** What to run, with what input, after what delay; made by a request builder. */
public abstract class WorkRequest {
    private final UUID id = UUID.randomUUID();
    private final Class<? extends ListenableWorker> workerClass;
    private final Data inputData;
    private final long initialDelayMillis;
    private final Set<String> tags;

    WorkRequest(Class<? extends ListenableWorker> workerClass, Data inputData, long initialDelayMillis, Set<String> tags) {
        this.workerClass = workerClass;
        this.inputData = inputData;
        this.initialDelayMillis = initialDelayMillis;
        this.tags = Collections.unmodifiableSet(new LinkedHashSet<>(tags));
    }

    public UUID getId() {
        return id;
    }

    public Set<String> getTags() {
        return tags;
    }

    Class<? extends ListenableWorker> getWorkerClass() {
        return workerClass;
    }

    Data getInputData() {
        return inputData;
    }

    long getInitialDelayMillis() {
        return initialDelayMillis;
    }
}
