/*
 * Checks that ThreadPool runs every submitted task once, both asynchronously through submit plus
 * await and synchronously through executeAndWait. It also checks that executeByEachThread runs a
 * runnable exactly once on each of the pool's three threads.
 */
package ch.tachyon.tunnel.engine.utils.concurrent;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadPoolTest {

    @Test
    public void runsTasksAndEachThreadOnce() throws InterruptedException {
        ThreadPool pool = new ThreadPool("Test", 3);
        final AtomicInteger done = new AtomicInteger();
        // Ten tasks for three threads, so threads must take several tasks each.
        Task[] tasks = new Task[10];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = new Task() {
                @Override
                public void run() {
                    done.incrementAndGet();
                }
            };
        }
        pool.submit(tasks).await();
        assertEquals(10, done.get());
        // The same tasks run again; a count of 20 shows each ran once per call.
        pool.executeAndWait(tasks);
        assertEquals(20, done.get());

        // Pool threads add concurrently, so the list must tolerate concurrent writes.
        final List<Thread> threads = new CopyOnWriteArrayList<Thread>();
        pool.executeByEachThread(new Runnable() {
            public void run() {
                threads.add(Thread.currentThread());
            }
        });
        assertEquals(3, threads.size());
        // Equal sets show every pool thread ran it, and the size of 3 shows none ran twice.
        assertEquals(pool.getPoolThreads(), new HashSet<Thread>(threads));
        pool.dispose();
    }
}
