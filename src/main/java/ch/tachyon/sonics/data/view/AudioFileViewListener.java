/*
 * Receives AudioDataView notifications, sent from a copied listener list after range, scroll or
 * view-type updates.
 */
package ch.tachyon.sonics.data.view;

import ch.tachyon.sonics.data.audio.AudioChannel;

public interface AudioFileViewListener {
	void viewChanged(AudioDataView source);

	void channelSizeChanged(AudioChannel channel, long oldSize, long newSize);
}
