package org.welrano.common.utils;

import java.util.Arrays;

/**
 * A map key made of several values; two keys are equal if all their values are equal.
 */
public class MultiKey {

    private final Object[] values;

    public MultiKey(Object... values) {
        this.values = values.clone();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof MultiKey) && Arrays.equals(values, ((MultiKey) obj).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
