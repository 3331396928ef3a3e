package ch.tachyon.tunnel.engine.utils;

/**
 * A mutable holder of a {@code long}, so a value can be changed in place.
 */
public class LongReference {

    private long value;

    public long get() {
        return value;
    }

    public void set(long value) {
        this.value = value;
    }
}
