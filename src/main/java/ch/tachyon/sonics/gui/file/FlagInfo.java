package ch.tachyon.sonics.gui.file;

import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;
import ch.tachyon.sonics.gui.selectors.SelectionsCombinator;

/**
 * Represents the flag currently being dragged.
 * 
 * A flag is associated with a given range, or with the cursor if there is no range.
 */
public class FlagInfo {

	private final AudioFile file;
	private final long oldCursorPos;

	/** Flag-Range we're currently dragging */
	private final TimeRangeSelection selection;
	private final TimeRangeSelection prevSelection;

	/** True if the flag is at the start, False if it is at the stop position. */
	private final boolean start;

	/** Combines the dragged range with the current selection; null when dragging the cursor */
	private final SelectionsCombinator combinator;

	public FlagInfo(AudioFile file, TimeRangeSelection selection, boolean start) {
		this.file = file;
		this.selection = selection;
		this.start = start;

		// For a range, a copy taken at drag start keeps the fixed end's original value. The cursor
		// position is kept only for cancel.
		if (selection != null) {
			this.combinator = new SelectionsCombinator(file, true, selection);
			this.prevSelection = selection.clone();
			this.oldCursorPos = 0;

		} else {
			this.combinator = null;
			this.prevSelection = null;
			this.oldCursorPos = file.getSelection().getCursorPosition();
		}
	}

	public long getPosition() {
		if (getSelection() == null) {
			return file.getSelection().getCursorPosition();

		} else if (isStart()) {
			return getSelection().getStartPosition();
		} else {
			return getSelection().getStopPosition();
		}
	}

	public void setPosition(long newPos, boolean adjusting) {
		if (getSelection() == null) {
			file.getSelection().setCursorPosition(newPos);

		} else if (isStart()) {
			// The other end comes from the copy, not the live selection, so dragging past it swaps
			// the ends.
			setRange(newPos, prevSelection.getStopPosition(), adjusting);

		} else {
			setRange(prevSelection.getStartPosition(), newPos, adjusting);
		}
		if (combinator != null) {
			combinator.combineWithCurrentSelection(getSelection());
		}
	}

	/**
	 * Orders the ends and clamps them to 0..file length. For example, start 500, stop 200 and
	 * length 1000 give 200..500, and a start of -10 becomes 0.
	 */
	private void setRange(long start, long stop, boolean adjusting) {
		long start0 = Math.min(start, stop);
		if (start0 < 0)
			start0 = 0;

		long stop0 = Math.max(start, stop);
		if (stop0 > file.getLength())
			stop0 = file.getLength();

		selection.setRange(start0, stop0, adjusting);
	}

	/**
	 * A range drag is undone by the combinator; a cursor drag restores the cursor position from
	 * the start of the drag.
	 */
	public void cancel() {
		if (combinator != null) {
			combinator.cancel();
		} else {
			file.getSelection().setCursorPosition(oldCursorPos);
		}
	}

	public TimeRangeSelection getSelection() {
		return selection;
	}

	public TimeRangeSelection getPrevSelection() {
		return prevSelection;
	}

	public boolean isStart() {
		return start;
	}

}
