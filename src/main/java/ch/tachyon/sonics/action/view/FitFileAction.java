/*
 * Zooms the active view on both axes so the whole file is visible: the time range from zero to the
 * file length and the amplitude range from -1 to +1. The enabled state follows the view, so the
 * command is greyed out once the view already shows exactly that.
 */
package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.view.AudioDataView;

import java.awt.event.KeyEvent;

public class FitFileAction extends ViewActionBase {

	public FitFileAction() {
		// The no-argument form has no bound file and no session, so the action stays disabled
		// until it is wired up.
		this(null, null);
	}
	
	
	public FitFileAction(Session session, AudioFile audioFile) {
		super(session, audioFile);
		super.setDetails("Fit File", KeyEvent.VK_F);	
		super.addKeyboardShortcut(KeyEvent.VK_F);
		super.setTooltip("Zoom horizontally and vertically to show the entire file");
		// Starts disabled; the real state comes later through updateEnabledStatus in the base
		// class.
		setEnabled(false);
	}
	
	
	@Override protected boolean getEnabled(AudioFile audioFile, AudioDataView view) {
		long start = view.getStartPosition();
		long stop = view.getStopPosition();
		float bottom = view.getVerticalFloor();
		float top = view.getVerticalCeil();
		// Example: for a file of length 48000 shown from 0 to 48000 with floor -1 and ceil +1,
		// nothing would change, so the action disables itself.
		if (start == 0l && stop == audioFile.getLength() && bottom == -1F && top == +1F) {
			return false;
		}
		return true;
	}
	

	@Override protected void process(AudioFile audioFile, AudioDataView view) {
		view.setAllVisible();
	}

	
}
