package ch.tachyon.tunnel.utils;

/**
 * A named object to synchronize, wait and notify on. Its name tells the locks apart when they
 * are printed.
 */
public class Monitor {

    private final String name;

    public Monitor(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Monitor " + name;
    }
}
