/*
 * Runnable with an optional CountDownLatch, set within its package; setTerminated counts it down
 * once if present.
 */
package ch.tachyon.tunnel.engine.utils.concurrent;

import java.util.concurrent.CountDownLatch;

public abstract class Task implements Runnable {
	
	private CountDownLatch latch;
	

	public abstract void run();
	
	void setLatch(CountDownLatch latch) {
		this.latch = latch;
	}
	
	CountDownLatch getLatch() {
		return latch;
	}
	
	void setTerminated() {
		if (latch != null) latch.countDown();
	}

}
