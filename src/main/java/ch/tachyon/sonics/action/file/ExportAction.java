/*
 * Action that is disabled at first and enabled only while the session reports a current file,
 * following the session's current-file change events.
 */
package ch.tachyon.sonics.action.file;

import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionAdapter;
import ch.tachyon.sonics.data.audio.AudioFile;

public class ExportAction extends ActionBase {
	
	public ExportAction() {
		super.setDetails("Export...", 'e', 'E');
		setEnabled(false);
	}

	
	@Override
	protected void init() {
		session.addSessionListener(new SessionAdapter(){
			@Override
			public void currentFileChanged(Session session, AudioFile audioFile) {
				ExportAction.this.currentFileChanged(audioFile);
			}
		});
	}


	/**
	 * A null file means no file is current, which disables the action.
	 */
	private void currentFileChanged(AudioFile audioFile) {
		setEnabled(audioFile!=null);
	}

}
