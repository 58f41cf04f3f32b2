/* Stand-in for androidx.work.WorkerParameters (not available here): only the id, input data and tags. */
package androidx.work;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** What a worker is started with. */
public final class WorkerParameters {
    private final UUID id;
    private final Data inputData;
    private final Set<String> tags;

    public WorkerParameters(UUID id, Data inputData, Collection<String> tags) {
        this.id = id;
        this.inputData = inputData;
        this.tags = Collections.unmodifiableSet(new LinkedHashSet<>(tags));
    }

    public UUID getId() {
        return id;
    }

    public Data getInputData() {
        return inputData;
    }

    public Set<String> getTags() {
        return tags;
    }
}
