package ch.tachyon.sonics.action.file;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.core.PlayState;
import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionAdapter;
import ch.tachyon.sonics.data.audio.AudioFile;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.StringUtils;

/**
 * Enabled only while the session has a current file.
 */
public class CloseAction extends ActionBase {
	private SessionAdapter sessionAdapter = null;

	public CloseAction() {
		super.setDetails("Close", 'w', 'C');
		super.setTooltip("Close the current file");
		setEnabled(false);
	}

	@Override
	protected void init() {
		// Made once, so running init again (menu, toolbox) adds no second entry; told the current
		// file at once, for an action made after the file opened.
		if (sessionAdapter == null) sessionAdapter = new SessionAdapter() {
			@Override
			public void currentFileChanged(Session session, AudioFile audioFile) {
				CloseAction.this.currentFileChanged(audioFile);
			}
		};
		session.addSessionListener(sessionAdapter);
		currentFileChanged(session.getCurrentFile());
	}

	private void currentFileChanged(AudioFile audioFile) {
		setEnabled(audioFile != null);
	}

	@Override
	protected boolean guiPreProcess(ActionEvent e) throws Exception {
		AudioFile audioFile = session.getCurrentFile();
		if (audioFile == null) {
			// Returning false here stops the action before process runs.
			return false;
		}
		if (audioFile.isModified()) {
			int choice = askForSaveOne(audioFile, this, controller);
			if (choice == JOptionPane.NO_OPTION) {
				// close without saving
				return true;
			}
			// CANCEL aborts; YES saves first and re-triggers this action
			return false;
		}
		return true;
	}

	/**
	 * Controller for determining if the user wants to save
	 * 
	 * @param audioFile       the file to close
	 * @param trigerAction,   the action that triggered the closing (in order to
	 *                        reopen the action once the file has been closed and if
	 *                        the user wanted to save it)
	 * @param controller      the controller providing the parent frame
	 * @return flag: YES if the user wanted to save, NO if not and CANCEL to abort
	 *         closing
	 */
	static int askForSaveOne(AudioFile audioFile, final ActionBase trigerAction, final Controller controller) {
		StringBuilder messageBuilder = new StringBuilder();

		if (audioFile.getFile() == null) {
			// New, unsaved file
			messageBuilder.append("The new file has not been saved.");
		} else {
			// Save file existing
			messageBuilder.append("File \"{0}\" was modified.");
		}
		messageBuilder.append("\nDo you want to save it?");
		// "{0}" is filled with the file name. A new file has no name and its message has no
		// placeholder, so null is passed.
		final String message = StringUtils.format(messageBuilder.toString(),
				audioFile.getFile() == null ? null : audioFile.getFile().getName());
		// Starts at CANCEL so that anything short of an explicit answer aborts. It is an atomic
		// holder because the Runnable cannot assign a local variable.
		final AtomicInteger userChoice = new AtomicInteger(JOptionPane.CANCEL_OPTION);
		AwtTools.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				int result = AwtTools.showYesNoCancelDialog(controller.getFrame(), message, trigerAction.getText(),
						"Save", "Don't Save", JOptionPane.YES_OPTION);
				userChoice.set(result);
				if (result == JOptionPane.CANCEL_OPTION) {
					return;
				} else if (result == JOptionPane.YES_OPTION) {
					// The queued action is set only around this save, so the save re-runs the
					// triggering action when it finishes. It is cleared so later saves do not
					// re-trigger it.
					SaveAction save = SaveAction.getInstance(controller);
					save.setQueueAction(trigerAction);
					save.actionPerformed(null);
					save.setQueueAction(null);
				}
			}
		});
		return userChoice.get();
	}

	@Override
	protected boolean process(ActionEvent e, IProgressMonitor progress) throws Exception {
		AudioFile audioFile = session.getCurrentFile();
		// Stop playback if the file is playing
		if (Transport.getInstance().getAudioFile() == audioFile) {
			Transport.getInstance().setPlayState(PlayState.STOP);
		}
		// Close file
		if (audioFile != null) {
			List<AudioFile> files = session.getFiles();
			// The position is read before removal so a neighbour can be selected afterwards.
			// Math.max keeps it at 0 when the first tab closes.
			int index = files.indexOf(audioFile);

			session.removeFile(audioFile);
			audioFile.dispose();

			if (!files.isEmpty()) {
				AudioFile playingFile = Transport.getInstance().getAudioFile();
				if (playingFile != null) {
					// Select the file that was playing if any
					session.setCurrentFile(playingFile);
				} else {
					// Select the previous tab
					audioFile = files.get(Math.max(index - 1, 0));
					session.setCurrentFile(audioFile);
				}
			}
		}
		return false;
	}

}
