/*
 * Runs a low-priority daemon thread that, every 30 seconds or when detectDeadlocksNow wakes it,
 * asks the JVM's ThreadMXBean for threads deadlocked on object monitors and passes their
 * ThreadInfo to a Callback. Detection stops after the first reported deadlock, after any exception
 * during a check, or at once if the MX bean could not be obtained. On Java 6 and later, thread
 * info including locked monitors and synchronizers is fetched by reflection. DefaultCallback
 * prints stacks, locks and the EventTrace log to System.err, and main builds a two-thread
 * lock-order deadlock to exercise the detector.
 */
package org.welrano.common.utils;

import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.Monitor;
import ch.tachyon.tunnel.utils.ThreadUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;

import org.welrano.common.log.EventTrace;
import org.welrano.common.log.LogEntry;
import org.welrano.common.log.LogFormatter;

/**
 * Thread periodically looking for deadlocks between threads. If any dead locks are detected, the detector calls the
 * given callback.
 */
public class DeadlockDetector extends Thread {

	/**
	 * The default detection period is 30 seconds.
	 */
	private static final int DETECTION_PERIOD = 30000;

	/**
	 * Stays null when obtaining the MX bean failed; run then ends without any check.
	 */
	private ThreadMXBean threadMxBean;
	private final Callback callback;
	/**
	 * Static, so one detectDeadlocksNow call wakes every detector instance waiting on it.
	 */
	private static final Object lock = new Monitor("DeadlockDetector");

	/**
	 * Creates a new deadlock detector with the given callback.
	 * 
	 * @param callback
	 *            the callback to be called if deadlocks are detected
	 */
	public DeadlockDetector(Callback callback) {
		super("Deadlock detector");
		super.setPriority(Thread.MIN_PRIORITY);
		// As a daemon thread, the detector never keeps the JVM running by itself.
		super.setDaemon(true);
		this.callback = callback;

		try {
			threadMxBean = ManagementFactory.getThreadMXBean();
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			Debug.warn("Deadlock detection is not supported (see previous error) and has been disabled");
			threadMxBean = null;
		}
	}

	@Override
	public void run() {

		// The field is only assigned in the constructor, so this works as a single up-front check.
		while (threadMxBean != null) {
			synchronized (lock) {
				try {
					// Returns on timeout or on notifyAll; an interrupt is printed and the check
					// still runs.
					lock.wait(DETECTION_PERIOD);
				}
				catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
			try {
				boolean deadlocksFound = detectDeadlocks();
				if (deadlocksFound) {
					// Breaking here means the callback is invoked at most once per detector.
					break;
				}
			}
			catch (Throwable ex) {
				ex.printStackTrace();
				Debug.warn("Deadlock detection is not supported (see previous error) and has been disabled");
				break;
			}
		}
	}

	/**
	 * Triggers an immediate deadlock detection irrespective of the set detection period.
	 */
	public static void detectDeadlocksNow() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	private boolean detectDeadlocks() {
		// Returns null when no thread is deadlocked on a monitor.
		long[] ids = threadMxBean.findMonitorDeadlockedThreads();
		if (ids == null || ids.length == 0) {
			return false;
		}

		ThreadInfo[] threads;
		if (Platform.isBelowJava16()) {
			// A depth of Integer.MAX_VALUE requests complete stack traces.
			threads = threadMxBean.getThreadInfo(ids, Integer.MAX_VALUE);
		}
		else {
			// Calls getThreadInfo(long[], boolean, boolean) with both flags true, so the returned
			// info also lists locked monitors and synchronizers.
			threads =
				(ThreadInfo[])ReflectUtils.invokeMethod(ThreadMXBean.class, threadMxBean, "getThreadInfo", //
					new Class<?>[] { long[].class, boolean.class, boolean.class }, //
					new Object[] { ids, true, true });

		}

		if (threads == null) {
			// no thread information available
			return false;
		}
		callback.threadsDeadlocked(threads);
		return true;
	}

	public interface Callback {
		void threadsDeadlocked(ThreadInfo[] threads);
	}

	/**
	 * A simple callback which prints informations about deadlocked threads to System.err.
	 */
	public static class DefaultCallback implements Callback {

		@Override
		public void threadsDeadlocked(ThreadInfo[] threads) {
			System.err.println("*** Deadlock detected ***");
			for (ThreadInfo thread : threads) {
				// Entries can be null, so those are skipped.
				if (thread != null) {
					System.err.println("Thread " + thread.getThreadId() + ": " + thread.getThreadName());
					System.err.println(" Stack Trace:");
					StackTraceElement[] stack = thread.getStackTrace();
					if (stack != null) {
						for (StackTraceElement item : stack) {
							System.err.println("  " + item.toString());
						}
					}

					if (!Platform.isBelowJava16()) {
						System.err.println(" Monitors:");
						// Fetched reflectively, like the thread info, and only on Java 6 or later.
						Object[] monitors = (Object[])ReflectUtils.invokeMethod(ThreadInfo.class, thread, "getLockedMonitors",
							new Class<?>[0], new Object[0]);
						if (monitors != null) {
							for (Object monitor : monitors) {
								System.err.println("  " + monitor.toString());
							}
						}
						System.err.println(" Locks:");
						Object[] locks = (Object[])ReflectUtils.invokeMethod(ThreadInfo.class, thread, "getLockedSynchronizers",
							new Class<?>[0], new Object[0]);
						if (locks != null) {
							for (Object lock : locks) {
								System.err.println("  " + lock.toString());
							}
						}
					}
					String lockName = thread.getLockName();
					if (lockName != null) {
						System.err.println(" Blocked on " + lockName);
					}

					long blockedBy = thread.getLockOwnerId();
					// A negative owner id means no owning thread is reported, so the line is
					// skipped.
					if (blockedBy >= 0) {
						System.err.println(" Blocked by thread " + blockedBy);
					}
				}
			}
			System.err.println("*** Event log ***");
			// The recent event log is appended to give context for the deadlock.
			List<LogEntry> logEntries = EventTrace.getLogEntries();
			for (LogEntry entry : logEntries) {
				System.err.println(entry.toString());
			}
			System.err.println("*** End of Deadlock report ***");
		}
	}

	public static void main(String[] args) {
		LogFormatter.setup();

		DeadlockDetector dld = new DeadlockDetector(new DefaultCallback());
		dld.start();

		final Object lock1 = new Object();
		final Object lock2 = new Object();

		// t1 takes lock1 then lock2 while t2 takes them in reverse order. The 2-second sleeps let
		// each thread hold its first lock before requesting the other, so both block forever.
		Thread t1 = new Thread() {
			@Override
			public void run() {
				synchronized (lock1) {
					ThreadUtils.sleep(2000);
					synchronized (lock2) {
						ThreadUtils.sleep(2000);
					}
				}
			}
		};

		Thread t2 = new Thread() {
			@Override
			public void run() {
				synchronized (lock2) {
					ThreadUtils.sleep(2000);
					synchronized (lock1) {
						ThreadUtils.sleep(2000);
					}
				}
			}
		};

		Debug.info("Starting thread 1");
		Debug.info("Starting thread 2");
		t1.start();
		t2.start();
		// The 10-second timeouts let main return. The deadlocked non-daemon threads keep the JVM
		// alive until the detector's 30-second check reports them.
		ThreadUtils.join(t1, 10000);
		ThreadUtils.join(t2, 10000);
	}

}
