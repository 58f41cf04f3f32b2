/*
 * A serializable named counter for an event. Equality and hashCode use both the name and the
 * count, so incrementCount or setCount changes an instance's hash code.
 */
package com.calbeno.xm.sdk.common.configuration;

import java.io.Serializable;

public class SignificantEvent implements Serializable {
    /**
     * Starts at 0 unless the two-argument constructor sets it.
     */
    private int count;
    private String name;

    public SignificantEvent() {
    }

    public SignificantEvent(String name) {
        this.name = name;
    }

    public SignificantEvent(String name, int count) {
        this.name = name;
        this.count = count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SignificantEvent that = (SignificantEvent) o;

        if (count != that.count) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        return true;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + count;
        return result;
    }

    public void incrementCount() {
        count += 1;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
