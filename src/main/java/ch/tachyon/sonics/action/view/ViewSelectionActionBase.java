/*
 * Extends the view action base so the enabled state also follows the selection of the file, bound
 * or current. A single listener is moved from file to file as the current file changes, and every
 * completed selection change calls updateEnabledStatus.
 */
package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionAdapter;
import ch.tachyon.sonics.data.selection.SelectionInfo;

/**
 * Regelt im Wesentlichen, dass diese Action nur aktiviert wird, wenn eine Audiodatei offen ist.
 */
public abstract class ViewSelectionActionBase extends ViewActionBase {

	/**
	 * One shared instance, so the same object that was added to a file's selection can later be
	 * removed from it.
	 */
	private final SelectionAdapter selAdapter = new SelAdapter();
	
	
	private class SelAdapter extends SelectionAdapter { 
		@Override public void selectionChanged(SelectionInfo selectionInfo,	ISelection oldSelection, ISelection newSelection, boolean in_adjustment) {
			// Changes flagged as in adjustment are skipped, so the state is recomputed only once
			// the selection change is complete.
			if (!in_adjustment) {
				updateEnabledStatus();
			}
		}
	}
	
	
	public ViewSelectionActionBase(Session session, AudioFile audioFile) {
		super(session, audioFile);
		if (audioFile != null) {
			audioFile.getSelection().addSelectionListener(selAdapter);
		}
	}
	
	
	/**
	 * Called from the base class only for unbound actions; a bound file had its listener attached
	 * in the constructor.
	 */
	@Override protected void currentFileChanged(AudioFile previous, AudioFile current) {
		if (previous != null) {
			previous.getSelection().removeSelectionListener(selAdapter);
		}
		if (current != null) {
			current.getSelection().addSelectionListener(selAdapter);
		}
		updateEnabledStatus();
	}


	@Override protected void preProcessSelection(AudioFile audioFile) {
		// nicht implementiert
	}
	
	
}
