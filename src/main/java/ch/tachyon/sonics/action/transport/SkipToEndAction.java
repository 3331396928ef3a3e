package ch.tachyon.sonics.action.transport;

import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Skip to End Transport Action
 * 
 *
 */
public class SkipToEndAction extends SeekActionBase {

	/**
	 * Constructor
	 */
	public SkipToEndAction() {
		super.setDetails("Skip To End", KeyEvent.VK_E);
		super.setTooltip("Seek forward to the end of the file");
		super.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
		this.setEnabled(false);
	}
	
	@Override
	protected int getIconSize() {
		return 20;
	}
	
	@Override
	protected void refreshState() {
		AudioFile audioFile = this.session.getCurrentFile();
		// Disabled only when the position equals the file length exactly. While playing, this is
		// the playback position.
		this.setEnabled(audioFile != null && getCursorPosition() != audioFile.getLength());
	}

	@Override
	protected boolean guiPreProcess(ActionEvent e) throws Exception {
		AudioFile audioFile = this.session.getCurrentFile();
		SelectionInfo selectionInfo = audioFile.getSelection();
		// Set cursor position to new position
		selectionInfo.setCursorPosition(audioFile.getLength());
		// Set playback position in transport to handle playback
		Transport.getInstance().seek(audioFile.getLength());
		// This event is not undoable
		return false;
	}
	
}
