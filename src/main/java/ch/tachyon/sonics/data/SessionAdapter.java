/*
 * Empty implementation of every SessionListener callback, so a subclass overrides only the session
 * events it needs.
 */
package ch.tachyon.sonics.data;

import ch.tachyon.sonics.data.audio.AudioFile;

public abstract class SessionAdapter implements SessionListener {
	@Override
	public void fileAdded(final Session session,final AudioFile f) {
	}
	
	@Override
	public void fileRemoved(final Session session,final AudioFile f) {
	}
	
	@Override
	public void currentFileChanged(final Session session,final AudioFile f) {
	}
	
	@Override
	public void focusedFileChanged(final Session session,final AudioFile f) {
	}
}
