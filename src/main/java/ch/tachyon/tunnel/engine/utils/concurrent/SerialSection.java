package ch.tachyon.tunnel.engine.utils.concurrent;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

/**
 * A section of code that the threads of a pool run one at a time, in the order of their clocks:
 * the thread holding clock {@code n} enters only after the thread holding clock {@code n - 1} has
 * left. The section's own clock starts at 0.
 */
public class SerialSection {

    private final AtomicLong clock = new AtomicLong(0);

    /**
     * The thread waiting for each clock value, indexed by clock modulo the queue size. At most as
     * many threads as the pool holds wait at once.
     */
    private final AtomicReference<Thread>[] waiters;
    private final long mask;

    @SuppressWarnings("unchecked")
    public SerialSection(ThreadPool threadPool) {
        int queueSize = 1;
        while (queueSize < threadPool.getPoolSize()) {
            queueSize *= 2;
        }
        mask = queueSize - 1;
        waiters = new AtomicReference[queueSize];
        for (int i = 0; i < queueSize; i++) {
            waiters[i] = new AtomicReference<Thread>(null);
        }
    }

    /**
     * Blocks until the section's clock reaches the given value.
     */
    public void enterSerialSection(long threadClock) {
        int index = (int) (threadClock & mask);
        // Registered before the test, so a leave that advances the clock in between still wakes
        // this thread.
        waiters[index].set(Thread.currentThread());
        while (threadClock != clock.get()) {
            LockSupport.park(this);
        }
        waiters[index].set(null);
    }

    /**
     * Advances the section's clock and wakes the thread waiting for the next value, if any.
     */
    public void leaveSerialSection() {
        long nextClock = clock.incrementAndGet();
        Thread next = waiters[(int) (nextClock & mask)].get();
        if (next != null) {
            LockSupport.unpark(next);
        }
    }

    /**
     * Waits for the given clock value and passes it on at once.
     */
    public void sync(long threadClock) {
        enterSerialSection(threadClock);
        leaveSerialSection();
    }
}
