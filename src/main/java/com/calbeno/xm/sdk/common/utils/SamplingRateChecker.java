/*
 * One preferences file holds every namespace's bucket. isSampledIn answers rates at or beyond the
 * ends without touching that file, and otherwise compares the stored or newly drawn bucket with
 * the rate.
 */
package com.calbeno.xm.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * Decides whether this user is in a sampling rate. Each namespace draws the user's bucket (0 to 99)
 * once and keeps it in SharedPreferences, so the same rate gives the same answer on every launch.
 */
public class SamplingRateChecker {
    private static final String PREFS_NAME = "com.calbeno.xm.sdk.SAMPLING_RATE";
    /**
     * Namespace "abc" is stored under the key "bucket_abc".
     */
    private static final String KEY_PREFIX = "bucket_";

    private final Context context;
    private final Random random = new Random();

    public SamplingRateChecker(Context context) {
        this.context = context;
    }

    /**
     * @param samplingRatePercentage share of users sampled in, 0 to 100
     * @param namespace the bucket's name; different namespaces draw independent buckets
     * @return true when the user's bucket for the namespace is below the rate
     */
    public boolean isSampledIn(int samplingRatePercentage, String namespace) {
        if (samplingRatePercentage >= 100) {
            return true;
        }
        if (samplingRatePercentage <= 0) {
            return false;
        }
        // A rate of 30 admits buckets 0 to 29, exactly 30 of the 100 values; bucket 30 is out.
        return getBucket(namespace) < samplingRatePercentage;
    }

    private synchronized int getBucket(String namespace) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = KEY_PREFIX + namespace;
        // The default -1 marks a namespace with no stored bucket, since drawn buckets are never
        // negative.
        int bucket = prefs.getInt(key, -1);
        if (bucket < 0) {
            bucket = random.nextInt(100);
            // apply writes in the background but updates the in-memory preferences at once, so
            // later reads in this process see the bucket.
            prefs.edit().putInt(key, bucket).apply();
        }
        return bucket;
    }
}
