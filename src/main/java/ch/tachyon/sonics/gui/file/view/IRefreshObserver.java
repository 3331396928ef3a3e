/*
 * A callback that receives refresh notifications from an IChannelOfflineDataBuffer.
 */
package ch.tachyon.sonics.gui.file.view;

public interface IRefreshObserver
{
    boolean refreshed(final IChannelOfflineDataBuffer buf, final int offsetX, final long delay, final boolean abort);
}
