package ch.tachyon.sonics.data.view;

import ch.tachyon.sonics.data.audio.AudioChannel;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;

import java.util.ArrayList;
import java.util.Collection;

import org.welrano.common.audio.AudioMath;

/**
 * An encapsulation for a collection of AudioChannelDataView objects,
 * keeping all channels in sync; settings apply globally for the whole file.
 */
public class AudioDataView {
	/**
	 * Smallest vertical span setVerticalRange accepts.
	 */
	public static final float MIN_VERT_SPAN = (float) AudioMath.dbToLevel(-144);
	public static final float MIN_FLOOR = -2.0f;
	public static final float MAX_CEIL = 2.0f;

	private final AudioFile audioFile;
	private final Collection<AudioChannelDataView> channelViews;
	private final Collection<AudioFileViewListener> listeners = new ArrayList<>();
	private ChannelViewType viewType = ChannelViewType.WAVEFORM;

	public AudioDataView(AudioFile audioFile, Collection<AudioChannelDataView> views) {
		super();
		this.audioFile = audioFile;
		this.channelViews = views;
	}

	public AudioFile getAudioFile() {
		return audioFile;
	}

	/**
	 * The position in the audio file where the visible range starts.
	 * Minimum value across all views is returned.
	 */
	public long getStartPosition() {
		// Empty gives 0. Otherwise the result starts at the file length so that min picks the
		// earliest view start.
		synchronized (channelViews) {
			if (channelViews.isEmpty()) {
				return 0;
			}

			long result = audioFile.getLength();
			for (AudioChannelDataView view : channelViews) {
				result = Math.min(result, view.getStartPosition());
			}
			return result;
		}
	}

	/**
	 * The position in the audio file where the visible range stops.
	 * Maximum value across all views is returned.
	 */
	public long getStopPosition() {
		synchronized (channelViews) {
			if (channelViews.isEmpty()) {
				return audioFile.getLength();
			}

			long result = 0;
			for (AudioChannelDataView view : channelViews) {
				result = Math.max(result, view.getStopPosition());
			}
			return result;
		}
	}

	/**
	 * Controls the horizontal range of all channel views.
	 */
	public void setVisibleRange(long startPosition, long stopPosition) {
		synchronized (channelViews) {
			// Widens equal bounds by one sample, e.g. (0,0) becomes (0,1). Each channel view
			// repeats the check.
			if (stopPosition <= startPosition) {
				// no zooming, avoid corner case
				if (startPosition > 0) {
					startPosition--;
				} else {
					stopPosition++;
				}
			}

			for (AudioChannelDataView view : channelViews) {
				view.setVisibleRange(startPosition, stopPosition);
			}
		}
		// Listeners are notified outside the channelViews lock.
		fireViewChanged();
	}

	/** Move the visible range of this view to the left or right. */
	public void scroll(long fileOffset) {
		synchronized (channelViews) {
			// A zero offset returns without notifying listeners.
			if (fileOffset == 0) {
				return;
			}

			for (AudioChannelDataView view : channelViews) {
				view.scroll(fileOffset);
			}
		}
		fireViewChanged();
	}

	/**
	 * The actual shown maximum in sample values.
	 * Maximum value across all views is returned.
	 */
	public float getVerticalCeil() {
		synchronized (channelViews) {
			if (channelViews.isEmpty()) {
				return 1;
			}

			float result = -1;
			for (AudioChannelDataView view : channelViews) {
				result = Math.max(result, view.getVerticalCeil());
			}
			return result;
		}
	}

	/**
	 * The actual shown min in sample values.
	 * Minimum value across all views is returned.
	 */
	public float getVerticalFloor() {
		synchronized (channelViews) {
			if (channelViews.isEmpty()) {
				return -1;
			}

			float result = 1;
			for (AudioChannelDataView view : channelViews) {
				result = Math.min(result, view.getVerticalFloor());
			}
			return result;
		}
	}

	/** Sets the vertical range in sample values. */
	public void setVerticalRange(float verticalCeil, float verticalFloor) {
		// Argument order does not matter; the larger value becomes the ceil.
		if (verticalCeil < verticalFloor) {
			float temp = verticalCeil;
			verticalCeil = verticalFloor;
			verticalFloor = temp;
		}

		// Checked before clamping. A too-small span is dropped entirely, with no change and no
		// event.
		if ((verticalCeil - verticalFloor) < MIN_VERT_SPAN) {
			// prevent rounding to 0
			return;
		}

		// The range is clamped to [MIN_FLOOR, MAX_CEIL].
		if (verticalCeil > MAX_CEIL) {
			verticalCeil = MAX_CEIL;
		}

		if (verticalFloor < MIN_FLOOR) {
			verticalFloor = MIN_FLOOR;
		}

		synchronized (channelViews) {
			for (AudioChannelDataView view : channelViews) {
				view.setVerticalRange(verticalCeil, verticalFloor);
			}
		}
		fireViewChanged();
	}

	/** Moves the vertical range by the given offset in sample values. */
	public void scrollVertical(float verticalOffset) {
		float floor = getVerticalFloor();
		float ceil = getVerticalCeil();

		// maintaining the range size across the floor border
		if ((floor + verticalOffset) < MIN_FLOOR) {
			verticalOffset = MIN_FLOOR - floor;
		}
		// maintaining the range size across the ceiling border
		else if ((ceil + verticalOffset) > MAX_CEIL) {
			verticalOffset = MAX_CEIL - ceil;
		}

		setVerticalRange(ceil + verticalOffset, floor + verticalOffset);
	}

	public void setAllVisible() {
		synchronized (channelViews) {
			for (AudioChannelDataView view : channelViews) {
				view.setAllVisible();
			}
		}
		fireViewChanged();
	}

	/** Make sure the view (and selection) is still valid. */
	public void ensureCoherent() {
		long fileLength = audioFile.getLength();
		long viewStart = getStartPosition();
		long viewStop = getStopPosition();
		// Shifts left by the overshoot but not below 0. For example, length 100 and view 30..120
		// shift by 20 to 10..100.
		if ((viewStop > fileLength) && (viewStart > 0)) { // zoomed out too much
			final long scrollAmount = Math.min(viewStart, viewStop - fileLength);
			setVisibleRange(viewStart - scrollAmount, viewStop - scrollAmount);
		} else if (viewStart < 0) { // scrolled beyond begin
			setVisibleRange(0, viewStop - viewStart);
		} else if (viewStop < (viewStart + 8)) {
			// minimal span is 8 samples
			viewStart = Math.max(0, viewStop - 4);
			viewStop = Math.min(audioFile.getLength(), viewStart + 8);
			viewStart = Math.max(0, viewStop - 8);
			viewStop = Math.min(audioFile.getLength(), viewStart + 8);
			setVisibleRange(viewStart, viewStop);
		}

		SelectionInfo sInfo = audioFile.getSelection();
		// A cursor past the end of the file is reset to the start.
		if (sInfo.getCursorPosition() > fileLength) {
			sInfo.setCursorPosition(0);
		}
	}

	public void setViewType(ChannelViewType viewType) {
		this.viewType = viewType;
		synchronized (channelViews) {
			for (AudioChannelDataView view : channelViews) {
				// Every channel view must have a panel by now.
				view.getPanel().setViewType(viewType);
			}
		}
		fireViewChanged();
	}

	public ChannelViewType getViewType() {
		return viewType;
	}

	public void addViewListener(AudioFileViewListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeViewListener(AudioFileViewListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private Collection<AudioFileViewListener> listeners() {
		synchronized (listeners) {
			// Iterates over a copy, so listeners may add or remove listeners while being notified.
			return new ArrayList<>(listeners);
		}
	}

	public void fireViewChanged() {
		for (AudioFileViewListener listener : listeners()) {
			listener.viewChanged(this);
		}
	}

	public void fireChannelSizeChanged(AudioChannel channel, long oldSize, long newSize) {
		for (AudioFileViewListener listener : listeners()) {
			listener.channelSizeChanged(channel, oldSize, newSize);
		}
	}

	/**
	 * Removes all listeners so that none of them gets further updates from this view.
	 */
	public void clearListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("start=").append(getStartPosition());
		result.append(",stop=").append(getStopPosition());
		result.append(",floor=").append(getVerticalFloor());
		result.append(",ceil=").append(getVerticalCeil());
		return result.toString();
	}

}
