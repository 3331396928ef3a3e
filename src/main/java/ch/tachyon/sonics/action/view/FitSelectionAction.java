/*
 * Zooms the time axis so the visible range is the smallest span covering every non-empty selection
 * of the file. The action listens for selection changes through ViewSelectionActionBase, so it is
 * enabled exactly while the file has a selection.
 */
package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.view.AudioDataView;

import java.awt.event.KeyEvent;

/**
 * Zoomiert so, dass die Selektion in der Ansicht gerade hineinpasst.
 */
public class FitSelectionAction extends ViewSelectionActionBase {

	public FitSelectionAction() {
		this(null, null);
	}
	
	
	public FitSelectionAction(Session session, AudioFile audioFile) {
		super(session, audioFile);
		super.setDetails("Fit Selection", KeyEvent.VK_S);
		super.addKeyboardShortcut(KeyEvent.VK_S);
		super.setTooltip("Zoom so that the selection fits in the window");
		// Unlike the other fit actions, this computes the initial state at once, so an action
		// bound to a file that already has a selection starts enabled.
		updateEnabledStatus();
	}
	

	@Override protected boolean getEnabled(AudioFile audioFile, AudioDataView view) {
		return !audioFile.getSelection().isEmpty();
	}


	@Override protected void process(AudioFile audioFile, AudioDataView view) {
		SelectionInfo selectionInfo = audioFile.getSelection();
		if (selectionInfo.isEmpty()) {
			return;
		}
		// Min starts at the file length and max at zero, so the first non-empty selection sets
		// both bounds and later ones only widen them.
		long minValue = audioFile.getLength();
		long maxValue = 0l;
		for (ISelection sel : selectionInfo.getSelections()) {
			if (!sel.isEmpty()) {
				minValue = Math.min(minValue, sel.getBoundingStartPosition());
				maxValue = Math.max(maxValue, sel.getBoundingStopPosition());
			}
		}
		// Clamps the union to the file. Example: length 1000 with selections 100..200 and 500..800
		// gives the range 100..800.
		minValue = Math.max(minValue, 0l);
		maxValue = Math.min(maxValue, audioFile.getLength());
		view.setVisibleRange(minValue, maxValue);
	}

	
}
