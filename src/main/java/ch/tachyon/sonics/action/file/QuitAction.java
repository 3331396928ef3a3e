/*
 * Quits the application after dealing with every open file. process waits for other actions, stops
 * playback and asks about each modified file in turn. Choosing save starts the save with this
 * action queued and returns, and fileToClose marks that file so the next run closes it. Cancel
 * leaves the remaining files open and stops quitting. Once every modified file is handled, all
 * actions are disabled, the controller quits and ActionBase cleanup runs on its own thread.
 */
package ch.tachyon.sonics.action.file;

import ch.tachyon.sonics.ActionPool;
import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.action.MenuBar;
import ch.tachyon.sonics.core.PlayState;
import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.data.audio.AudioFile;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.utils.IProgressMonitor;

public class QuitAction extends ActionBase {
	/**
	 * Holds the file being saved while this action waits behind the save; once saved, the file is
	 * no longer modified, so the next run removes and disposes it.
	 */
	private transient AudioFile fileToClose = null;

	public QuitAction() {
		super.setDetails("Quit", 'q', 'Q');
		super.setTooltip("Quit the application");
	}

	@Override
	protected boolean guiPreProcess(ActionEvent e) {
		return true;
	}

	@Override
	public boolean process(ActionEvent e, IProgressMonitor progress) {
		ActionPool.waitForAllActions(this, true);

		Transport.getInstance().setPlayState(PlayState.STOP);

		final List<AudioFile> unsavedFiles = new ArrayList<>();
		// Iterates a copy because the loops below remove files from the session.
		for (AudioFile file : new ArrayList<>(session.getFiles())) {
			if (file.isModified()) {
				unsavedFiles.add(file);
			}
		}

		if (!unsavedFiles.isEmpty()) {
			// Other files
			for (AudioFile file : new ArrayList<>(session.getFiles())) {
				if (!file.isModified()) {
					if (file == fileToClose) {
						fileToClose = null;
						session.removeFile(file);
						AwtTools.flushEDT();
						file.dispose();
					} else {
						if (unsavedFiles.isEmpty()) {
							session.removeFile(file);
							AwtTools.flushEDT();
							file.dispose();
						}
					}
				}
			}
			// Unsaved files
			while (!unsavedFiles.isEmpty()) {
				AudioFile victim = unsavedFiles.get(0);
				// Made current first, so the file being asked about is the session's current file
				// while the question is shown.
				session.setCurrentFile(victim);
				int choice = CloseAction.askForSaveOne(victim, this, controller);
				if (choice == JOptionPane.CANCEL_OPTION) {
					// aborted
					return false;
				} else if (choice == JOptionPane.YES_OPTION) {
					// Save triggered: will restart Quit action when finished
					fileToClose = victim;
					return false;
				}
				// do not save:
				session.removeFile(victim);
				AwtTools.flushEDT();
				victim.dispose();
				unsavedFiles.remove(victim);
			}
		}

		ActionPool.setAllEnabled(false);
		controller.quit();
		// force cleanup
		new Thread() {
			@Override
			public void run() {
				ActionBase.cleanup();
			};
		}.start();

		return false;

	}

	/**
	 * Runs the menu bar's Quit action later on the Swing event thread, with a null event.
	 */
	public static void quit() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MenuBar.getInstance().getFileMenu().getQuitAction().actionPerformed(null);
			}
		});
	}

}
