package ch.tachyon.sonics.action.transport;

import ch.tachyon.sonics.core.PlayState;
import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionInfo;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Seek Backward Transport Action
 * 
 *
 */
public class SeekBackwardAction extends SeekActionBase {

	/**
	 * Constructor
	 */
	public SeekBackwardAction() {
		super.setDetails("Seek Backward", KeyEvent.VK_B);
		super.setTooltip("Seek backward to the previous selection or view boundary");
		super.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
		this.setEnabled(false);
	}
	
	@Override
	protected int getIconSize() {
		return 20;
	}

	@Override
	protected void refreshState() {
		AudioFile audioFile = this.session.getCurrentFile();
		// Enabled only when the position lies after the view start, because view start is the
		// earliest target this action can pick.
		this.setEnabled(audioFile != null && getCursorPosition() > audioFile.getView().getStartPosition());
	}

	@Override
	protected boolean guiPreProcess(ActionEvent e) throws Exception {
		// Assumes a current file; the action is only enabled when one exists.
		AudioFile audioFile = this.session.getCurrentFile();
		SelectionInfo selectionInfo = audioFile.getSelection();
		// Start position
		long position = getCursorPosition();
		// While playing, step back an extra half second before searching
		if (Transport.getInstance().getPlayState() == PlayState.PLAY) {
			// Half a second in samples, e.g. 44100 Hz gives 22050. This skips a boundary passed
			// within that time while playing, and the result is clamped to 0.
			int constant = (int)(audioFile.getSampleRate() / 2.0f);
			position = Math.max(position - constant, 0);
		}
		// Default new position is view start position
		long newPosition = audioFile.getView().getStartPosition();
		long viewStopPosition = audioFile.getView().getStopPosition();
		// View stop position is a candidate if it lies before the start position
		if (viewStopPosition < position) newPosition = Math.max(newPosition, viewStopPosition);
		// Iterate through all selections
		for (ISelection sel : selectionInfo.getSelections()) {
			// Pick selection start if it lies before the position
			long startPosition = sel.getBoundingStartPosition();
			// Boundaries at or beyond the view stop are never chosen.
			if (startPosition < position && startPosition < viewStopPosition) {
				newPosition = Math.max(newPosition, startPosition);
			}
			// Pick selection stop if it lies before the position
			long stopPosition = sel.getBoundingStopPosition();
			if (stopPosition < position && stopPosition < viewStopPosition) {
				newPosition = Math.max(newPosition, stopPosition);
			}
		}
		// Set cursor position to new position
		selectionInfo.setCursorPosition(newPosition);
		// Set playback position in transport to handle playback
		Transport.getInstance().seek(newPosition);
		// This state change is not undoable
		return false;
	}
	
}
