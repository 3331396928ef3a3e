/*
 * Callbacks a Session fires after files are added or removed, or after its current or focused file
 * changes.
 */
package ch.tachyon.sonics.data;

import ch.tachyon.sonics.data.audio.AudioFile;

public interface SessionListener {
	public void fileAdded(Session session,AudioFile f);
	
	public void fileRemoved(Session session,AudioFile f);
	
	public void currentFileChanged(Session session,AudioFile f);
	
	public void focusedFileChanged(Session session,AudioFile f);
}
