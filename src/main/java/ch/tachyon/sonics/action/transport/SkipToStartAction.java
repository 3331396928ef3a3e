package ch.tachyon.sonics.action.transport;

import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Skip to Start Transport Action
 * 
 *
 */
public class SkipToStartAction extends SeekActionBase {

	/**
	 * Constructor
	 */
	public SkipToStartAction() {
		super.setDetails("Skip To Start", KeyEvent.VK_P);
		super.setTooltip("Seek backward to the beginning of the file");
		super.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
		this.setEnabled(false);
	}
	
	@Override
	protected int getIconSize() {
		return 20;
	}
	
	@Override
	protected void refreshState() {
		AudioFile audioFile = this.session.getCurrentFile();
		// Disabled only at position 0. While playing, this compares the playback position rather
		// than the cursor.
		this.setEnabled(audioFile != null && getCursorPosition() != 0);
	}

	@Override
	protected boolean guiPreProcess(ActionEvent e) throws Exception {
		AudioFile audioFile = this.session.getCurrentFile();
		SelectionInfo selectionInfo = audioFile.getSelection();
		// Set cursor position to new position
		selectionInfo.setCursorPosition(0);
		// Set playback position in transport to handle playback
		Transport.getInstance().seek(0);
		// This event is not undoable
		return false;
	}
	
}
