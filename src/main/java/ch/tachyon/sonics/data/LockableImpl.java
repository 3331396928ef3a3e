/*
 * Implements a reader/writer lock that tracks holders by requester name: any number of readers or
 * one writer, plus a queue of waiting requesters in arrival order. Lock methods grant at once when
 * the wanted lock is free. Otherwise they return the name being waited on, or queue the requester
 * and poll on a shared monitor until it heads the queue and the lock is free. Unlock methods wake
 * every waiter with notifyAll so each rechecks its condition. Listener callbacks run after the
 * monitor is released and report the target, not this object.
 */
package ch.tachyon.sonics.data;

import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.Monitor;

import java.util.ArrayList;
import java.util.List;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

/**
 * Thread-safe implementation of lockable. The read and write locks are exclusive. Multiple threads can own read
 * locks at the same time, but only one thread can own a write lock.
 * Waiting requests are served in the order of their arrival.
 * 
 * This class is thread-safe.
 */
public class LockableImpl implements ILockable {
	/**
	 * Waits time out after this many milliseconds, so a blocked request refreshes the progress
	 * monitor and can be aborted through it even if no unlock wakes it.
	 */
	private static final long POLL_INTERVAL_MS=500;
	/**
	 * Passed to listeners as the source of every lock event.
	 */
	private final ILockable target;
	/**
	 * Names of current read holders; a name locked twice appears twice, and one unlock removes one
	 * entry.
	 */
	private final List<String> readers=new ArrayList<String>();
	/**
	 * Name of the write holder, or null when no write lock is held.
	 */
	private String writer=null;
	/**
	 * Blocked requesters in arrival order; only the head may take the lock, and a request removes
	 * itself on success, abort or interrupt.
	 */
	private final List<String> waiters=new ArrayList<String>();
	/**
	 * Guards readers, writer and waiters, and is the object waited on and notified; listeners has
	 * its own lock.
	 */
	private final Object lock=new Monitor(LockableImpl.class.getSimpleName());
	private final List<ILockListener> listeners=new ArrayList<ILockListener>();
	
	public LockableImpl(final ILockable target) {
		this.target=target;
	}
	
	@Override
	public String lockRead(final String requester,final boolean wait,
						   final IProgressMonitor monitor) throws OperationAbortedException {
		Debug.info("lockRead {0}/{1}",requester,wait);
		synchronized (lock) {
			if (writer!=null) {
				// We will need to wait, as somebody has the write lock. 
				String waitingOn;
				// Name the request this one would queue behind: the last waiter, or the writer if
				// nobody waits. Example: writer W with waiters [A,B] gives B.
				if (waiters.isEmpty()) {
					waitingOn=writer;
				}
				else {
					waitingOn=waiters.get(waiters.size()-1);
				}
				// Non-blocking call: a non-null name means failure, and nothing is queued.
				if (!wait) {
					return waitingOn;
				}
				waiters.add(requester);
				while (true) {
					// Granted only once this requester heads the queue and no writer holds the
					// lock; existing readers do not block it.
					if ((writer==null)&&(waiters.get(0)==requester)) {
						break;
					}
					try {
						// setWaitingOn may throw to abort; the requester leaves the queue before
						// the rethrow so it does not block those behind it.
						if (monitor!=null) {
							monitor.setWaitingOn(waitingOn);
						}
					}
					catch (OperationAbortedException e) {
						waiters.remove(requester);
						throw e;
					}
					try {
						// Ends on notifyAll from an unlock or after the poll interval, whichever
						// comes first; the loop then rechecks.
						lock.wait(POLL_INTERVAL_MS);
					}
					catch (InterruptedException ex) {
						// An interrupt gives up the wait and returns the name waited on, as a
						// non-blocking failure does.
						waiters.remove(requester);
						return waitingOn;
					}
					// Recompute what this requester waits on now that the queue may have shrunk:
					// the writer if it is at the head, else the waiter just ahead of it.
					for (int i=0;i<waiters.size();i++) {
						if (waiters.get(i)==requester) {
							if (i==0) {
								waitingOn=writer;
							}
							else {
								waitingOn=waiters.get(i-1);
							}
						}
					}
				}
				waiters.remove(requester);
				if (monitor!=null) {
					monitor.setWaitingOn(null);
				}
			}
			// Record the reader while still holding the monitor; listeners are told only after it
			// is released.
			readers.add(requester);
			dumpStack();
		}
		fireListeners(true,false);
		return null;
	}
	
	@Override
	public void lockReadWait(final String requester) {
		// lockRead with wait=true returns non-null only when interrupted, so this retries until
		// the lock is taken; any OperationAbortedException is rethrown unchecked.
		try {
			while (lockRead(requester,true,null)!=null);
		}
		catch (OperationAbortedException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String lockReadWait(final String requester,final long timeout) throws InterruptedException {
		Debug.info("lockReadWait {0}/{1}",requester,timeout);
		synchronized (lock) {
			if (writer!=null) {
				// We will need to wait, as somebody has the write lock. 
				waiters.add(requester);
				boolean success=true;
				try {
					// A single timed wait, not a loop: any notifyAll ends it early, and the
					// request succeeds only if at that moment no writer holds the lock and this
					// requester heads the queue.
					lock.wait(timeout);
					success=((writer==null)&&(waiters.get(0)==requester));
				}
				catch (InterruptedException e) {
					waiters.remove(requester);
					throw e;
				}
				String waitingOn=null;
				// On failure the returned name is the writer if this requester was at the head,
				// else the one just ahead; the requester leaves the queue either way.
				for (int i=0;i<waiters.size();i++) {
					if (waiters.get(i)==requester) {
						if (i==0) {
							waitingOn=writer;
						}
						else {
							waitingOn=waiters.get(i-1);
						}
					}
				}
				waiters.remove(requester);
				if (!success) {
					return waitingOn;
				}
			}
			readers.add(requester);
			dumpStack();
		}
		fireListeners(true,false);
		return null;
	}
	
	@Override
	public void unlockRead(final String requester) {
		Debug.info("unlockRead {0}",requester);
		boolean fire=false;
		synchronized (lock) {
			assert readers.contains(requester);
			readers.remove(requester);
			dumpStack();
			// Wakes every waiting request so each rechecks whether it may proceed.
			lock.notifyAll();
			// Listeners hear an unlocked event only when no reader remains and nobody waits.
			if (readers.isEmpty()&&waiters.isEmpty()) {
				fire=true;
			}
		}
		if (fire) {
			fireListeners(false,false);
		}
	}
	
	@Override
	public String lockWrite(final String requester,final boolean wait,
							final IProgressMonitor monitor) throws OperationAbortedException {
		Debug.info("lockWrite {0}/{1}",requester,wait);
		synchronized (lock) {
			// A write request waits while a writer or any reader holds the lock.
			if ((writer!=null)||(!readers.isEmpty())) {
				String waitingOn;
				// Same choice as for reads, but with no waiters and no writer the request waits on
				// the newest reader.
				if (!waiters.isEmpty()) {
					waitingOn=waiters.get(waiters.size()-1);
				}
				else if (writer!=null) {
					waitingOn=writer;
				}
				else {
					waitingOn=readers.get(readers.size()-1);
				}
				if (!wait) {
					return waitingOn;
				}
				waiters.add(requester);
				while (true) {
					// Needs the head of the queue, no writer and no readers.
					if ((writer==null)&&(readers.isEmpty())&&(waiters.get(0)==requester)) {
						break;
					}
					try {
						if (monitor!=null) {
							monitor.setWaitingOn(waitingOn);
						}
					}
					catch (OperationAbortedException e) {
						waiters.remove(requester);
						throw e;
					}
					try {
						lock.wait(POLL_INTERVAL_MS);
					}
					catch (InterruptedException ex) {
						waiters.remove(requester);
						return waitingOn;
					}
					// The writer takes precedence, then the newest reader; if both are gone the
					// previous name is kept.
					for (int i=0;i<waiters.size();i++) {
						if (waiters.get(i)==requester) {
							if (i==0) {
								if (writer!=null) {
									waitingOn=writer;
								}
								else if (!readers.isEmpty()) {
									waitingOn=readers.get(readers.size()-1);
								}
							}
							else {
								waitingOn=waiters.get(i-1);
							}
						}
					}
				}
				waiters.remove(requester);
				if (monitor!=null) {
					monitor.setWaitingOn(null);
				}
			}
			assert (writer==null)&&(readers.isEmpty());
			writer=requester;
			dumpStack();
		}
		fireListeners(true,true);
		return null;
	}
	
	@Override
	public void unlockWrite(final String requester) {
		Debug.info("unlockWrite {0}",requester);
		boolean fire=false;
		synchronized (lock) {
			assert writer.equals(requester);
			// Clearing the writer and calling notifyAll lets the queue head proceed; listeners get
			// an unlocked event only if nobody waits.
			writer=null;
			dumpStack();
			lock.notifyAll();
			if (waiters.isEmpty()) {
				fire=true;
			}
		}
		if (fire) {
			fireListeners(false,false);
		}
	}
	
	@Override
	public boolean isLockedRead() {
		synchronized (lock) {
			return (writer!=null)||(!readers.isEmpty());
		}
	}
	
	@Override
	public boolean isLockedWrite() {
		synchronized (lock) {
			return (writer!=null);
		}
	}
	
	// Debugging hook, does nothing.
	private void dumpStack() {
	}
	
	// Notify listeners of a change in lock status without keeping the lock occupied. 
	private void fireListeners(final boolean isLockedRead,final boolean isLockedWrite) {
		List<ILockListener> ll;
		// Copy under the listeners lock so callbacks run without any lock held and may add or
		// remove listeners.
		synchronized (listeners) {
			ll=new ArrayList<ILockListener>(listeners);
		}
		for (ILockListener l : ll) {
			l.lockStatusChanged(target,isLockedRead,isLockedWrite);
		}
	}
	
	@Override
	public void addLockListener(final ILockListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	@Override
	public void removeLockListener(final ILockListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
