/*
 * Zooms only the time axis of the active view to cover the whole file, from position zero to the
 * file length, and leaves the vertical range as it is. It is enabled only while the visible time
 * range differs from that full range.
 */
package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.view.AudioDataView;

import java.awt.event.KeyEvent;

public class FitHorzAction extends ViewActionBase {	
	
	public FitHorzAction() {
		this(null, null);
	}
	
	
	public FitHorzAction(Session session, AudioFile audioFile) {
		super(session, audioFile);
		super.setDetails("Fit Horizontally", KeyEvent.VK_H);
		super.addKeyboardShortcut(KeyEvent.VK_H);
		super.setTooltip("Zoom horizontally to show the entire time range of the file");
		setEnabled(false);
	}


	@Override protected boolean getEnabled(AudioFile audioFile, AudioDataView view) {
		long start = view.getStartPosition();
		long stop = view.getStopPosition();
		// The vertical range plays no part here, so a view already at full width is disabled even
		// when zoomed in vertically.
		if (start == 0l && stop == audioFile.getLength()) {
			return false;
		}
		return true;
	}

	
	@Override protected void process(AudioFile audioFile, AudioDataView view) {
		long stop = audioFile.getLength();
		// Stop is the file length itself, so the visible range ends exactly at the last position.
		view.setVisibleRange(0l, stop);
	}
	
	
}
