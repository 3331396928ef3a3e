/*
 * A contract for a per-channel buffer that renders channel data for a range at a display scale,
 * then paints it into a Graphics2D. It accepts dirty spans, horizontal scrolls and vertical
 * changes. Refresh progress is reported through an IRefreshObserver, and the buffer is disposable.
 */
package ch.tachyon.sonics.gui.file.view;

import ch.tachyon.sonics.data.audio.AudioChannel;

import java.awt.Graphics2D;
import java.io.IOException;

import org.welrano.common.utils.IDisposable;

public interface IChannelOfflineDataBuffer
    extends IDisposable
{
    int getWidth();
    long getSmearAmount();

    /**
     * Reading channel data may fail, and that failure is surfaced as an IOException.
     */
    void refresh(final AudioChannel chan, final AudioChannelDataRange range, final int offsetX, final int offsetY, final long smearAmount, final double displayScale,
            final int width, final IRefreshObserver observer) throws IOException;

    void paint(final AudioChannelDataRange range, final Graphics2D g, final int offsetX, final int offsetY, final int width);

    void markDirty(final int startX, final int stopX);

    boolean scroll(final int deltaX);

    boolean verticalChange(final boolean segmentView);
}
