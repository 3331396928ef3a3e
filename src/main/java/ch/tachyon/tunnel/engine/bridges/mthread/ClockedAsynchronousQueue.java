package ch.tachyon.tunnel.engine.bridges.mthread;

import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.locks.LockSupport;

/**
 * Asynchronous queue that relies on a built-in clock to ensure ordering.
 * In this queue, the clock value drives the location of the element in an array.
 * The size of the array must be able to accommodate the number of elements between the consumption of one element and
 * the production of the next one.
 *
 * @param <E> element type
 */
public class ClockedAsynchronousQueue<E> {
	/**
	 * Slot of an element is its clock modulo capacity, so clocks exactly capacity apart share one
	 * slot.
	 */
	private final int capacity;
	private final AtomicReferenceArray<E> buffers;
	private final AtomicReferenceArray<Thread> parkedProducers;
	private final AtomicReferenceArray<Thread> parkedConsumers;
	private volatile boolean active = true;
	
	public ClockedAsynchronousQueue(int capacity) {
		this.capacity = capacity;
		buffers = new AtomicReferenceArray<E>(capacity);
		parkedProducers = new AtomicReferenceArray<Thread>(capacity);
		parkedConsumers = new AtomicReferenceArray<Thread>(capacity);
	}
	
	/**
	 * Sets the value of the given element.
	 * This operation is atomic if the queue is used for single elements.
	 * If the slot is occupied, it waits until the {@link #take} method creates some room.
	 * 
	 * @param clock the value of the clock associated with the element
	 * @param element 
	 */
	public void put(long clock, E element) {
		if(!active)
			return;
		// Clock must be non-negative, or the remainder is negative and falls outside the array.
		// Example: capacity 4, clock 9 gives slot 1, shared with clocks 1, 5 and 13.
		int index = (int) (clock % capacity);
		try {
			if(buffers.compareAndSet(index, null, element)) {
				return;
			}
			// At most one producer may wait on a slot at a time; a second one fails the assertion.
			boolean success = parkedProducers.compareAndSet(index, null, Thread.currentThread());
			assert success;
			for(;;) {
				// Retried after registering, so a take that emptied the slot in between is not
				// missed. An unpark that arrives before park makes park return at once.
				if(buffers.compareAndSet(index, null, element)) {
					parkedProducers.set(index, null);
					return;
				}
				park();
			}
		}
		catch(InterruptedException ex) {
			// finish clearly if interrupted
		}
		finally {
			// Runs on every exit, including after dispose, so a consumer parked on this slot
			// rechecks it.
			Thread waiting = parkedConsumers.get(index);
			if(waiting != null)
				LockSupport.unpark(waiting);
		}
	}
	
	/**
	 * Removes the given element and returns that value.
	 * This operation is atomic if the queue is used for single elements.
	 * If the array is empty at the given clock, it waits until the {@link #put} method creates the value.
	 * 
	 * @param clock the value of the clock associated with the element
	 * @return the element
	 */
	public E take(long clock) {
		if(!active)
			return null;
		int index = (int) (clock % capacity);
		try {
			E result = buffers.getAndSet(index, null);
			if(result != null)
				return result;
			// At most one consumer may wait on a slot at a time.
			boolean success = parkedConsumers.compareAndSet(index, null, Thread.currentThread());
			assert success;
			// Rechecked after registering, so a put that landed in between is not missed.
			result = buffers.getAndSet(index, null);
			for(;;) {
				if(result != null) {
					parkedConsumers.set(index, null);
					return result;
				}
				park();
				result = buffers.getAndSet(index, null);
			}
		}
		catch(InterruptedException ex) {
			// finish clearly if interrupted
			return null;
		}
		finally {
			// Wakes a producer blocked on this slot, which now has room or must observe dispose.
			Thread waiting = parkedProducers.get(index);
			if(waiting != null)
				LockSupport.unpark(waiting);
		}
	}
	
	/**
	 * Equivalent to {@link #take} except that it does not wait: it nullifies the slot and returns its element,
	 * which may be <code>null</code>, even if the queue is no longer active
	 * @param clock
	 * @return
	 */
	public E poll(long clock) {
		int index = (int) (clock % capacity);
		E result = null;
		// Does not check active, so slots can still be drained after dispose.
		result = buffers.getAndSet(index, null);
		if(result != null) {
			Thread waiting = parkedProducers.get(index);
			if(waiting != null)
				LockSupport.unpark(waiting);
		}
		return result;
	}
	
	/**
	 * After dispose, waiting loops leave through the exception: put drops its element and take
	 * returns null.
	 */
	private void park() throws InterruptedException {
		if(active)
			LockSupport.park();
		else throw new InterruptedException();
	}
	
	public void dispose() {
		// Cleared before the unparks, so every woken thread sees the queue as inactive.
		active = false;
		for(int i = 0 ; i < capacity ; i++) {
			Thread t = parkedConsumers.get(i);
			if(t != null)
				LockSupport.unpark(t);
			t = parkedProducers.get(i);
			if(t != null)
				LockSupport.unpark(t);
		}
	}
}
