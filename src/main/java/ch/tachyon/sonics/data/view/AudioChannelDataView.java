package ch.tachyon.sonics.data.view;

import ch.tachyon.sonics.data.audio.AudioChannel;
import ch.tachyon.sonics.data.audio.AudioFile;

import java.util.concurrent.locks.ReentrantLock;

import org.welrano.common.utils.IDisposable;

/**
 * The view on the audio data for one channel of an audio file.
 * This class contains and manages the visual and structural specifications of the displayed tracks
 * as well as the amplitude range that should be shown vertically in the display. All actions on this
 * class have to be synchronized to each view to be kept accurate.
 */
public class AudioChannelDataView implements IDisposable {
	private final AudioChannel channel;
	private IAudioChannelPanel panel;
	private long startPos;
	private long stopPos;

	// unit is always the vertical max amplitude per channel, could be scaled to global max for
	// drawing
	private float floor = -1, ceil = 1;

	/**
	 * Fair lock: waiting threads acquire it in arrival order.
	 */
	public static final ReentrantLock fileAccessLock = new ReentrantLock(true);

	public AudioChannelDataView(AudioChannel channel) {
		this.channel = channel;
		// Registers with the file; dispose() removes it, so every view must be disposed or the
		// file keeps it.
		channel.getFile().addView(this);
	}

	/**
	 * The Channel Panel which creates and displays this view.
	 * The panel is notified whenever the position is altered.
	 */
	public void setPanel(IAudioChannelPanel panel) {
		// The setters below all call the panel, so setPanel must come before any of them. Setting
		// a panel also resets the view to the whole file.
		this.panel = panel;
		setAllVisible();
	}

	public IAudioChannelPanel getPanel() {
		return panel;
	}

	public AudioChannel getAudioChannel() {
		return channel;
	}

	public AudioFile getAudioFile() {
		return channel.getFile();
	}

	public synchronized long getLength() {
		return stopPos - startPos;
	}

	public synchronized long getStartPosition() {
		return startPos;
	}

	public synchronized long getStopPosition() {
		return stopPos;
	}

	public synchronized void setAllVisible() {
		startPos = 0;
		stopPos = channel.getFile().getLength();
		floor = -1;
		ceil = 1;
		panel.markUnpainted(this);
		panel.markDirty(this);
	}

	public synchronized float getVerticalCeil() {
		return ceil;
	}

	public synchronized float getVerticalFloor() {
		return floor;
	}

	/** Sets the vertical range of this channel view. */
	public synchronized void setVerticalRange(float verticalCeil, float verticalFloor) {
		if ((verticalCeil != ceil) || (verticalFloor != floor)) {
			ceil = verticalCeil;
			floor = verticalFloor;
			panel.markUnpainted(this);
		}
	}

	/**
	 * Controls the horizontal range of this channel view.
	 * Setting differing sample positions marks the view dirty in the panel.
	 */
	public synchronized void setVisibleRange(long startPosition, long stopPosition) {
		// Equal bounds are widened by one sample so the length never becomes 0, e.g. (5,5) becomes
		// (4,5) and (0,0) becomes (0,1).
		if (stopPosition == startPosition) {
			// no zooming, avoid corner case
			if (startPosition > 0) {
				startPosition--;
			} else {
				stopPosition++;
			}
		}

		if (startPosition != startPos || stopPosition != stopPos) {
			startPos = startPosition;
			stopPos = stopPosition;
			panel.markDirty(this);
		}
	}

	/**
	 * Move the visible range of this view to the left or right.
	 * Method will normalize to the maximum available pixel offset from the panel and prevent range
	 * violations below 0 and beyond the file length.
	 */
	public void scroll(long fileOffset) {
		int pixelOffset;
		boolean isFastScrollable = true;
		synchronized (this) {
			// First clamp the offset so the range stays within 0 and the file length.
			if ((fileOffset < 0) && ((startPos + fileOffset) < 0)) {
				fileOffset = -startPos;
			} else if ((fileOffset > 0) && ((stopPos + fileOffset) > channel.getFileLength())) {
				fileOffset = channel.getFileLength() - stopPos;
			}

			// convert to pixels
			pixelOffset = panel.deltaToPixel(fileOffset);

			// calculate for the case we have to do a fast scroll and adjust if necessary
			fileOffset = panel.deltaFromPixel(pixelOffset);
			// Rounding through pixels can push the range past the file bounds again. Clamping then
			// makes the pixel shift no longer match, so the panel repaints fully instead of fast
			// scrolling.
			if (fileOffset < 0 && (startPos + fileOffset) < 0) {
				fileOffset = -startPos;
				isFastScrollable = false;
			} else if (fileOffset > 0 && stopPos + fileOffset > channel.getFileLength()) {
				fileOffset = channel.getFileLength() - stopPos;
				isFastScrollable = false;
			}

			// ensure we have an actual change
			if (fileOffset == 0) {
				return;
			}

			// scroll
			startPos += fileOffset;
			stopPos += fileOffset;
		}

		// The panel is called without holding this view's lock.
		if (isFastScrollable) {
			panel.scroll(this, fileOffset, pixelOffset);
		} else {
			panel.markDirty(this);
		}
	}

	@Override
	public void dispose() {
		channel.getFile().removeView(this);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("start=").append(startPos);
		result.append(",stop=").append(stopPos);
		result.append(",floor=").append(floor);
		result.append(",ceil=").append(ceil);
		return result.toString();
	}
}
