package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * Multi-thread context of the host: how many threads process a stream and how far apart in time
 * their chunks may be.
 */
public interface IMtContext {

    /**
     * @return the maximum number of threads the host uses
     */
    int getMaxNbThreads();

    /**
     * @return true if more than one thread is used
     */
    boolean isMultiCore();

    /**
     * @throws IllegalStateException if the number cannot be changed now
     */
    void setNbThreads(int nbThreads) throws IllegalStateException;

    /**
     * @return how many chunk clocks may be running at once in a serial section; a buffer shared
     *         through a serial section must hold this many chunks besides its history
     */
    int getSerialRunningMaxSkew();

    /**
     * @return how many chunk clocks may be pending at once (running or queued)
     */
    int getSerialTotalMaxSkew();

    /**
     * Skew of a chain of serial accumulators: each one of the chain may let as many clocks run
     * ahead as a serial section does.
     *
     * @param nbAccumulators number of accumulators a chunk passes through
     * @return how many chunk clocks may be running at once along the chain
     */
    default int getAccuRunningMaxSkew(int nbAccumulators) {
        return nbAccumulators * getSerialRunningMaxSkew();
    }
}
