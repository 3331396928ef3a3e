package ch.tachyon.tunnel.utils;

/**
 * Two values; equal to another pair holding equal values, so it can serve as a key.
 */
public class Pair<A, B> {

    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Utils.eq(first, other.first) && Utils.eq(second, other.second);
    }

    @Override
    public int hashCode() {
        return Utils.hashCode(first) * 31 + Utils.hashCode(second);
    }
}
