package ch.tachyon.sonics.data.view;

/**
 * Interface marking the interplay of the data view with the panel displaying the channel file.
 * The panel has full control over the data view for most of the aspects of its layout logic.
 * Implementation needs to be synchronized to be used with the lock protected AudioChannelDataView.
 */
public interface IAudioChannelPanel {
	/** Hint to the Panel that the visible range of the view changed. */
	void markDirty(AudioChannelDataView view);

	/** Hint to the Panel that the view needs to be repainted. */
	void markUnpainted(AudioChannelDataView view);

	/** Calculate the length of the view that would be a pixel span in the panel. */
	int deltaToPixel(long delta);

	/** Calculate the length of the view that would be the provided pixel offset in the panel. */
	long deltaFromPixel(int pixel);

	/** Calculate the panel coordinate for the provided position. */
	int toXCoord(long position, int roundPos);

	/** Calculate the viewed position for the provided panel coordinate. */
	long fromXCoord(int xCoord, int roundPos);

	/** Calculate the vertical offset in sample values for the provided pixel value. */
	float toVertOffset(int pixelValue);

	/** Move the visible range of this view to the left or right. */
	void scroll(AudioChannelDataView view, long fileOffset, int pixelOffset);

	/** The height of this panel for UI update purposes. */
	int getHeight();

	/** Set the height of this panel for UI update purposes. */
	void setHeight(int height);

	/** Set the current view type for this panel. */
	void setViewType(ChannelViewType dataRepresentation);
}
