/*
 * Callback that receives an ILockable's read and write lock state after a change.
 */
package ch.tachyon.sonics.data;

public interface ILockListener
{
    void lockStatusChanged(ILockable lockable, boolean isLockedRead, boolean isLockedWrite);
}
