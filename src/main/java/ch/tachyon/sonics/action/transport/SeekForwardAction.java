package ch.tachyon.sonics.action.transport;

import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionInfo;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Seek Forward Transport Action
 * 
 *
 */
public class SeekForwardAction extends SeekActionBase {

	/**
	 * Constructor
	 */
	public SeekForwardAction() {
		super.setDetails("Seek Forward", KeyEvent.VK_F);
		super.setTooltip("Seek forward to the next selection or view boundary");
		super.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
		this.setEnabled(false);
	}
	
	@Override
	protected int getIconSize() {
		return 20;
	}
	
	@Override
	protected void refreshState() {
		AudioFile audioFile = this.session.getCurrentFile();
		// Enabled only while the position is before both the view stop and the file length, the
		// furthest targets this action can reach.
		this.setEnabled(audioFile != null && getCursorPosition() < audioFile.getView().getStopPosition() && getCursorPosition() < audioFile.getLength());
	}

	@Override
	protected boolean guiPreProcess(ActionEvent e) throws Exception {
		AudioFile audioFile = this.session.getCurrentFile();
		SelectionInfo selectionInfo = audioFile.getSelection();
		// Start position
		long position = getCursorPosition();
		// Default new file position is view stop position
		long newPosition = audioFile.getView().getStopPosition();
		long viewStartPosition = audioFile.getView().getStartPosition();
		// View start position is a candidate if it lies after the start position
		if (viewStartPosition > position) newPosition = Math.min(newPosition, viewStartPosition);
		// Iterate through all selections
		for (ISelection sel : selectionInfo.getSelections()) {
			// Pick selection start if it lies after the position
			long startPosition = sel.getBoundingStartPosition();
			// Only boundaries after the view start count, e.g. a selection start of 100 with a
			// view of 500..900 is ignored.
			if (startPosition > position && startPosition > viewStartPosition) {
				newPosition = Math.min(newPosition, startPosition);
			}
			// Pick selection stop if it lies after the position
			long stopPosition = sel.getBoundingStopPosition();
			if (stopPosition > position && stopPosition > viewStartPosition) {
				newPosition = Math.min(newPosition, stopPosition);
			}
		}
		// Set cursor position to new position
		selectionInfo.setCursorPosition(newPosition);
		// Set playback position in transport to handle playback
		Transport.getInstance().seek(newPosition);
		// This event is not undoable
		return false;
	}
	
}
