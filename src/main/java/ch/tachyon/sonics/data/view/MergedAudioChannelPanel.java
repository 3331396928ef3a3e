package ch.tachyon.sonics.data.view;

import java.util.Collections;
import java.util.List;

/**
 * A wrapper around multiple panels that will register and notify all panels of repaint requests.
 * Note that this object is only minimally consistent and will not attempt to validate any operation
 * incoming or outgoing. All of the information pulled from this panel will be provided by the first
 * panel specified in the panels list.
 */
public class MergedAudioChannelPanel implements IAudioChannelPanel {
	private List<IAudioChannelPanel> panels;

	/**
	 * Queries need at least one panel; with an empty list they throw IndexOutOfBoundsException.
	 */
	private IAudioChannelPanel firstPanel() {
		return panels.get(0);
	}

	public MergedAudioChannelPanel(List<IAudioChannelPanel> panels) {
		// Read-only view of the caller's list: this class cannot change it, but later changes made
		// by the caller show through.
		this.panels = Collections.unmodifiableList(panels);
	}

	@Override
	public void markDirty(AudioChannelDataView view) {
		for (IAudioChannelPanel panel : panels) {
			panel.markDirty(view);
		}
	}

	@Override
	public void markUnpainted(AudioChannelDataView view) {
		for (IAudioChannelPanel panel : panels) {
			panel.markUnpainted(view);
		}
	}

	@Override
	public int deltaToPixel(long delta) {
		return firstPanel().deltaToPixel(delta);
	}

	@Override
	public long deltaFromPixel(int pixel) {
		return firstPanel().deltaFromPixel(pixel);
	}

	@Override
	public int toXCoord(long position, int roundPos) {
		return firstPanel().toXCoord(position, roundPos);
	}

	@Override
	public long fromXCoord(int xCoord, int roundPos) {
		return firstPanel().fromXCoord(xCoord, roundPos);
	}

	@Override
	public float toVertOffset(int pixelValue) {
		return firstPanel().toVertOffset(pixelValue);
	}

	@Override
	public void scroll(AudioChannelDataView view, long fileOffset, int pixelOffset) {
		// Every panel gets the same pixel offset, which was computed with the first panel's scale.
		for (IAudioChannelPanel panel : panels) {
			panel.scroll(view, fileOffset, pixelOffset);
		}
	}

	@Override
	public int getHeight() {
		// Height is not merged; it always reports 0, and setHeight is ignored.
		return 0;
	}

	@Override
	public void setHeight(int height) {

	}

	@Override
	public void setViewType(ChannelViewType viewType) {
		for (IAudioChannelPanel panel : panels) {
			panel.setViewType(viewType);
		}
	}

}
