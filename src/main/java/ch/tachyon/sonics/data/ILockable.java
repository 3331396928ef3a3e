/*
 * Read/write locking contract for shared data, with a name or reason given on each call. Locks can
 * be taken with or without waiting, made abortable through a progress monitor or bounded by a
 * timeout, and listeners hear about lock status changes.
 */
package ch.tachyon.sonics.data;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

public interface ILockable
{
    String lockRead(String name, boolean waitForLock, IProgressMonitor progressMonitor) throws OperationAbortedException;
    String lockReadWait(String name, long timeoutMS) throws InterruptedException;
    void lockReadWait(String name);
    public void unlockRead(String reason);

    String lockWrite(String name, boolean waitForLock, IProgressMonitor progressMonitor) throws OperationAbortedException;
    void unlockWrite(String name);
    
    boolean isLockedRead();
    boolean isLockedWrite();

    void addLockListener(ILockListener l);
    void removeLockListener(ILockListener l);
}
