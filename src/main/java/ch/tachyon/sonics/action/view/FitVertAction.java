/*
 * Resets the vertical zoom of the active view to the full digital amplitude range of -1 to +1
 * without touching the time axis. It is enabled only while the vertical range differs from that
 * full range.
 */
package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.view.AudioDataView;

import java.awt.event.KeyEvent;

public class FitVertAction extends ViewActionBase {
	
	public FitVertAction() {
		this(null, null);
	}
	
	
	public FitVertAction(Session session, AudioFile audioFile) {
		super(session, audioFile);
		super.setDetails("Fit Vertically", KeyEvent.VK_Y);
		super.addKeyboardShortcut(KeyEvent.VK_V);
		super.setTooltip("Zoom vertically to show the entire [-1,+1] digital amplitude range");
		setEnabled(false);
	}


	@Override protected boolean getEnabled(AudioFile audioFile, AudioDataView view) {
		float floor = view.getVerticalFloor();
		float ceil = view.getVerticalCeil();
		// Only the exact pair floor -1 and ceil +1 counts as fitted, so any other vertical zoom
		// leaves the action enabled.
		if (floor == -1F && ceil == 1F) {
			return false;
		}
		return true;
	}


	@Override protected void process(AudioFile audioFile, AudioDataView view) {
		view.setVerticalRange(1F, -1F);
	}

	
}
