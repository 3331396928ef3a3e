/*
 * Shared base for actions that work on the view of one audio file. The file is either bound at
 * construction and held weakly, or taken as the session's current file, which the action follows
 * through a session listener added in init. In both cases the action listens to view, channel-size
 * and lock events and recomputes its enabled state with the subclass's getEnabled. A write lock
 * always disables it. On trigger, guiPreProcess picks the file and calls the subclass's process
 * with the file and its view.
 */
package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.data.ILockListener;
import ch.tachyon.sonics.data.ILockable;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionAdapter;
import ch.tachyon.sonics.data.audio.AudioChannel;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.view.AudioDataView;
import ch.tachyon.sonics.data.view.AudioFileViewListener;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

/**
 * Regelt im Wesentlichen, dass diese Action nur aktiviert wird, wenn eine Audiodatei offen ist.
 */
public abstract class ViewActionBase extends ActionBase implements AudioFileViewListener, ILockListener {

	/**
	 * Null means unbound, and getAudioFile then falls back to the session's current file; the weak
	 * reference does not keep a closed file alive, and a collected file reads as null, which
	 * disables the action.
	 */
	private final WeakReference<AudioFile> audioFileRef;
	/**
	 * Only used in the unbound case to know which file to detach listeners from when the current
	 * file changes.
	 */
	private AudioFile currentFile;
	private boolean isWriteLocked;

	
	public ViewActionBase(Session session, AudioFile audioFile) {
		// A bound file gets listeners and its lock state right away, because the session listener
		// in init is only added for unbound actions.
		audioFileRef = audioFile == null ? null : new WeakReference<AudioFile>(audioFile);
		if (audioFile != null) {
			audioFile.getView().addViewListener(this);
			audioFile.addLockListener(this);
			isWriteLocked = audioFile.isLockedWrite();
		}
		if (session != null) {
			super.setSession(session);
		}
	}

	
	protected AudioFile getAudioFile() {
		if (audioFileRef != null) {
			return audioFileRef.get();
		}
		if (session == null) {
			return null;
		}
		return session.getCurrentFile();
	}
	

	/**
	 * Final so subclasses cannot drop the session subscription; it needs the session to be set.
	 */
	@Override protected final void init() {
		if (audioFileRef == null) {
			session.addSessionListener(new SessionAdapter() {
				@Override public void currentFileChanged(Session session, AudioFile audioFile) {
					setCurrentFile(audioFile);
					updateEnabledStatus();
				}
			});
		}
	}

	
	@Override public void viewChanged(AudioDataView view) {
		updateEnabledStatus();
	}
	

	@Override public void channelSizeChanged(AudioChannel audioChannel, long channelSizeOld, long channelSizeNew) {
		updateEnabledStatus();
	}

	
	@Override public void lockStatusChanged(ILockable lockedComponent, boolean readLock, boolean writeLock) {
		isWriteLocked = writeLock;
		// Only files still opened in the session cause an update; the lock flag itself is stored
		// in every case.
		if (session.isOpened(getAudioFile())) {
			updateEnabledStatus();
		}
	}

	
	/**
	 * Disabled while write-locked or without a file; otherwise the subclass decides, and
	 * getEnabled is never called with a null file.
	 */
	protected void updateEnabledStatus() {
		if (isWriteLocked) {
			setEnabled(false);
			return;
		}
		boolean isEnabled = false;
		AudioFile audioFile = getAudioFile();
		if (audioFile != null) {
			AudioDataView view = audioFile.getView();
			isEnabled = getEnabled(audioFile, view); 
		}
		setEnabled(isEnabled);
	}

	
	protected abstract boolean getEnabled(AudioFile audioFile, AudioDataView view); 

	
	/**
	 * Listeners move from the old file to the new one, the lock flag is reset and then read from
	 * the new file, and only then does the subclass hook run with both files.
	 */
	private void setCurrentFile(AudioFile currentFile) {
		AudioFile old = this.currentFile;
		if (this.currentFile != null) {
			this.currentFile.getView().removeViewListener(this);
			this.currentFile.removeLockListener(this);
		}
		this.currentFile = currentFile;
		isWriteLocked = false;
		if (this.currentFile != null) {
			this.currentFile.getView().addViewListener(this);
			this.currentFile.addLockListener(this);
			isWriteLocked = this.currentFile.isLockedWrite();
		}
		currentFileChanged(old, this.currentFile);
	}

	
	/**
	 * Reagiert darauf, dass sich die ausgewählte Audiodatei geändert hat.
	 * In abgeleiteten Klassen sollte dann zum Beispiel wieder ein Listener angehängt werden.
	 */
	protected void currentFileChanged(AudioFile previous, AudioFile current) {}
	

	/**
	 * Gilt als per KeyboardShortcut ausgelöst, wenn ein ActionCommand vorhanden ist,
	 * das nicht von einer ComboBox-Auswahl stammt.
	 */
	private boolean isTriggeredByKeyboardShortcut(ActionEvent e) {
		// Example: a menu click usually carries its menu text as command and counts as a shortcut
		// here, while a selection in a JComboBox sends "comboBoxChanged" and does not.
		if (e != null && e.getActionCommand() != null && !e.getActionCommand().equals("comboBoxChanged")) {
			return true;
		}
		return false;
	}


	
	/**
	 * Final, so subclasses only put their view work in process.
	 */
	@Override protected final boolean guiPreProcess(ActionEvent e) throws Exception {
		
		AudioFile audioFile = null;
		if (!isTriggeredByKeyboardShortcut(e)) {
			audioFile = getAudioFile();
			// A bound file is made the session's current file first, so the action works on the
			// file whose control was used.
			AudioFile file = audioFileRef == null ? null : audioFileRef.get();

			if (file != null) {
				session.setCurrentFile(file);
			}
		}
		else {
			// Nun, weil durch KeyboardShortcut getriggert, gibt es im Session ein current File
			audioFile = session.getCurrentFile();
		}
		if (audioFile == null) {
			return false;
		}
		AudioDataView view = audioFile.getView();
		process(audioFile, view);
		// Both paths return false after the view work is done here.
		return false;
	}

	
	protected abstract void process(AudioFile audioFile, AudioDataView view);
	
	
}
