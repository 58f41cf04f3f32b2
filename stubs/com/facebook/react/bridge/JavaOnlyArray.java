/* Stand-in for React Native's com.facebook.react.bridge.JavaOnlyArray (not available here): a list-backed ReadableArray for building JS arrays in tests. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Holds the given values in order. getString casts, so a non-string element throws ClassCastException. */
public class JavaOnlyArray implements ReadableArray {
    private final List<Object> values;

    public JavaOnlyArray() {
        this.values = new ArrayList<>();
    }

    private JavaOnlyArray(Object... values) {
        this.values = new ArrayList<>(Arrays.asList(values));
    }

    public static JavaOnlyArray of(Object... values) {
        return new JavaOnlyArray(values);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
