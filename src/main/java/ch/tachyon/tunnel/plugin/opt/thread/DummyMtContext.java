/*
 * Describes a single-threaded context: at most one thread, no multi-core support, serial skews of
 * one, and any attempt to change the thread count is refused.
 */
package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * This allow plugin to ignore the MT part
 */
public class DummyMtContext implements IMtContext {

    @Override
    public int getMaxNbThreads() {
        return 1;
    }

    @Override
    public boolean isMultiCore() {
        return false;
    }

    @Override
    public void setNbThreads(int nbThreads) throws IllegalStateException {
        // The thread count cannot be changed here, so every call throws, whatever nbThreads is.
        throw new IllegalStateException();
    }

    @Override
    public int getSerialRunningMaxSkew() {
        return 1;
    }

    @Override
    public int getSerialTotalMaxSkew() {
        return 1;
    }

}
