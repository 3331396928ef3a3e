package ch.tachyon.tunnel.utils.numa;

/**
 * The thread pool of the older STFT engines, one thread per available processor.
 */
public class ThreadPool0 {

    private static final int NB_THREADS = Runtime.getRuntime().availableProcessors();

    /**
     * Gets the number of hops by which the pool's threads may run apart: one per thread. The
     * engines keep that many extra hop buffers.
     * 
     * @return the number of threads of the pool
     */
    public static int getMaxSkew() {
        return NB_THREADS;
    }
}
