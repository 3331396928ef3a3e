package ch.tachyon.tunnel.engine.utils.concurrent;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A fixed set of daemon threads that take {@link Task}s from one bounded queue. A task counts down
 * the latch it was queued with when it ends, also when it throws; what it throws goes to the
 * thread's uncaught exception handler and the thread goes on with the next task.
 */
public class ThreadPool {

    private final BlockingQueue<Task> queue;
    private final Set<Thread> threads;
    private volatile boolean disposed = false;

    /**
     * One thread per available processor.
     */
    public ThreadPool() {
        this("Pool", Runtime.getRuntime().availableProcessors());
    }

    public ThreadPool(String name, int nbThreads) {
        queue = new LinkedBlockingQueue<Task>(getDefaultQueueSize(nbThreads));
        Set<Thread> result = new LinkedHashSet<Thread>();
        for (int i = 0; i < nbThreads; i++) {
            Thread thread = new Thread(new Worker(), name + "-" + i);
            thread.setDaemon(true);
            result.add(thread);
        }
        threads = Collections.unmodifiableSet(result);
        for (Thread thread : threads) {
            thread.start();
        }
    }

    /**
     * Number of tasks that can wait in the queue of a pool of nbThreads threads; a submit blocks
     * while it is full.
     */
    public static int getDefaultQueueSize(int nbThreads) {
        return 2 * nbThreads;
    }

    public int getPoolSize() {
        return threads.size();
    }

    /**
     * @return the pool threads, in creation order
     */
    public Set<Thread> getPoolThreads() {
        return threads;
    }

    /**
     * Queues the tasks and returns at once.
     *
     * @return a latch that reaches zero when all the tasks have ended
     */
    public CountDownLatch submit(Task[] tasks) {
        CountDownLatch latch = new CountDownLatch(tasks.length);
        for (Task task : tasks) {
            task.setLatch(latch);
        }
        for (Task task : tasks) {
            try {
                queue.put(task);
            } catch (InterruptedException ex) {
                // Run here rather than lose the task, so that the latch still reaches zero.
                Thread.currentThread().interrupt();
                runTask(task);
            }
        }
        return latch;
    }

    /**
     * Runs the tasks in parallel and returns when all have ended. The calling thread takes part:
     * it runs the first task and then every task no pool thread has started yet, so a task may
     * itself call this method without tying up the pool.
     */
    public void executeAndWait(Task[] tasks) {
        CountDownLatch latch = new CountDownLatch(tasks.length);
        for (Task task : tasks) {
            task.setLatch(latch);
        }
        for (int i = 1; i < tasks.length; i++) {
            if (!queue.offer(tasks[i])) {
                runTask(tasks[i]);
            }
        }
        if (tasks.length > 0) {
            runTask(tasks[0]);
        }
        for (int i = 1; i < tasks.length; i++) {
            if (queue.remove(tasks[i])) {
                runTask(tasks[i]);
            }
        }
        await(latch);
    }

    /**
     * Runs the runnable once on each pool thread and returns when all runs have ended. Each run
     * waits for the others before its thread is released, so no thread can take two of them.
     */
    public void executeByEachThread(final Runnable runnable) {
        final CountDownLatch arrived = new CountDownLatch(threads.size());
        Task[] tasks = new Task[threads.size()];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = new Task() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } finally {
                        arrived.countDown();
                        await(arrived);
                    }
                }
            };
        }
        await(submit(tasks));
    }

    /**
     * Returns when every task queued before this call has ended. The queue is first in, first
     * out, so once each thread has taken one task queued after them, all of them have been taken,
     * and each thread has ended the one it held.
     */
    public void waitForCurrentlyQueuedTasks() {
        executeByEachThread(new Runnable() {
            public void run() {
            }
        });
    }

    /**
     * Stops the threads once their current task has ended. Tasks still queued are not run.
     */
    public void dispose() {
        disposed = true;
        for (Thread thread : threads) {
            thread.interrupt();
        }
    }

    private static void runTask(Task task) {
        try {
            task.run();
        } catch (Throwable ex) {
            Thread thread = Thread.currentThread();
            thread.getUncaughtExceptionHandler().uncaughtException(thread, ex);
        } finally {
            task.setTerminated();
        }
    }

    private static void await(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException ex) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private class Worker implements Runnable {

        public void run() {
            while (!disposed) {
                Task task;
                try {
                    task = queue.take();
                } catch (InterruptedException ex) {
                    continue;
                }
                runTask(task);
            }
        }
    }
}
