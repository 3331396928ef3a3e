package ch.tachyon.tunnel.utils;

/**
 * Sleep, wait and join without the checked InterruptedException. An interrupt ends the call early
 * and is logged; the callers loop on their own conditions.
 */
public class ThreadUtils {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Debug.warn(ex);
        }
    }

    /**
     * Waits on the given lock, which the current thread must hold.
     */
    public static void wait(Object lock) {
        try {
            lock.wait();
        } catch (InterruptedException ex) {
            Debug.warn(ex);
        }
    }

    /**
     * Waits at most the given time for the thread to end.
     */
    public static void join(Thread thread, long millis) {
        try {
            thread.join(millis);
        } catch (InterruptedException ex) {
            Debug.warn(ex);
        }
    }
}
