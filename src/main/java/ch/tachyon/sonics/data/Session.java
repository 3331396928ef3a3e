/*
 * Holds the audio files open in one session together with a current and a focused file, and tells
 * registered listeners when any of these change. State changes happen under the object's monitor,
 * while events are fired afterwards from a snapshot of the listener list, so listeners run without
 * that monitor held. Removing a file fires fileRemoved first, then clears the current or focused
 * file if it was that file, which fires its own change event.
 */
package ch.tachyon.sonics.data;

import ch.tachyon.sonics.data.audio.AudioFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.welrano.common.utils.IDisposable;

/**
 * Open session state of one application instance.
 */
public class Session implements IDisposable {
	private final List<AudioFile> files=new ArrayList<AudioFile>();
	private final List<SessionListener> listeners=new ArrayList<SessionListener>();
	/**
	 * Shared instance from AudioClipboard, disposed together with the session.
	 */
	private final AudioClipboard clipboard=AudioClipboard.getInstance();
	private AudioFile currentFile=null,focusedFile=null;
	
	public Session() {
	}
	
	public synchronized List<AudioFile> getFiles() {
		// Read-only view of the live list, not a copy, so it reflects later adds and removes.
		return Collections.unmodifiableList(files);
	}
	
	public synchronized boolean isOpened(final AudioFile f) {
		return files.contains(f);
	}
	
	public void addFile(final AudioFile file) {
		synchronized (this) {
			files.add(file);
		}
		fireFileAdded(file);
	}
	
	public void removeFile(final AudioFile file) {
		synchronized (this) {
			files.remove(file);
		}
		fireFileRemoved(file);
		if (file==currentFile) {
			setCurrentFile(null);
		}
		if (file==focusedFile) {
			setFocusedFile(null);
		}
	}
	
	public synchronized AudioFile getCurrentFile() {
		return currentFile;
	}
	
	public void setCurrentFile(final AudioFile currentFile) {
		synchronized (this) {
			// Setting the same file again, compared by identity, changes nothing and fires no
			// event; null clears it.
			if (currentFile==this.currentFile) {
				return;
			}
			this.currentFile=currentFile;
		}
		fireCurrentFileChanged(currentFile);
	}

	public synchronized AudioFile getFocusedFile() {
		return focusedFile;
	}

	public void setFocusedFile(final AudioFile focusedFile) {
		synchronized (this) {
			if (focusedFile==this.focusedFile) {
				return;
			}
			this.focusedFile=focusedFile;
		}
		fireFocusedFileChanged(focusedFile);
	}
	
	public AudioClipboard getClipboard() {
		return clipboard;
	}
	
	public void addSessionListener(final SessionListener l) {
		synchronized (listeners) {
			// A listener is registered at most once.
			if (!listeners.contains(l)) {
				listeners.add(l);
			}
		}
	}
	
	public void removeSessionListener(final SessionListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}
	
	/**
	 * Snapshot for firing, so a listener may unregister during a callback.
	 */
	private Collection<SessionListener> listeners() {
		synchronized (listeners) {
			return new ArrayList<SessionListener>(listeners);
		}
	}
	
	private void fireFileAdded(final AudioFile f) {
		for (SessionListener l : listeners()) {
			l.fileAdded(this,f);
		}
	}

	private void fireFileRemoved(final AudioFile f) {
		for (SessionListener l : listeners()) {
			l.fileRemoved(this,f);
		}
	}
	
	private void fireCurrentFileChanged(final AudioFile f) {
		for (SessionListener l : listeners()) {
			l.currentFileChanged(this,f);
		}
	}
	
	private void fireFocusedFileChanged(final AudioFile f) {
		for (SessionListener l : listeners()) {
			l.focusedFileChanged(this,f);
		}
	}
	
	public void clearListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}
	
	@Override
	public synchronized void dispose() {
		// Disposes every open file before clearing the list; no fileRemoved events are fired.
		for (AudioFile f : files) {
			f.dispose();
		}
		files.clear();
		synchronized (listeners) {
			listeners.clear();
		}
		clipboard.dispose();
	}
}
