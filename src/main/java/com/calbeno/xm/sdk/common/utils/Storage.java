/*
 * Each check asks the file system afresh for the usable space under the app's files directory,
 * compares it with MIN_FREE_BYTES and logs a warning when it falls below.
 */
package com.calbeno.xm.sdk.common.utils;

import android.content.Context;

import com.calbeno.xm.sdk.common.Logging;
import com.calbeno.xm.sdk.common.constants.LogTags;

import java.io.File;

/**
 * The disk the app's private data lives on.
 */
public class Storage {

    /** Below this much usable space the SDK writes nothing more to its databases. */
    static final long MIN_FREE_BYTES = 20L * 1024 * 1024;

    private final File dataDirectory;

    public Storage(Context context) {
        this.dataDirectory = context.getFilesDir();
    }

    public boolean isDiskCapacityAlmostFull() {
        long usableBytes = dataDirectory.getUsableSpace();
        // MIN_FREE_BYTES is 20,971,520 bytes: 15 MiB usable reports almost full, while exactly 20
        // MiB does not.
        boolean almostFull = usableBytes < MIN_FREE_BYTES;
        if (almostFull) {
            Logging.log(Logging.LogLevel.WARN, LogTags.STORAGE,
                    String.format("Disk almost full: %d bytes usable", usableBytes));
        }
        return almostFull;
    }
}
