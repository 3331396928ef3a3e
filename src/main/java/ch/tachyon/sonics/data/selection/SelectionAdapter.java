package ch.tachyon.sonics.data.selection;

/**
 * A selection/cursor adapter that will receive selection related events.
 */
public abstract class SelectionAdapter {
    
    /**
     * The selection has changed.
     * <p>
     * Both the old and the new selection are passed as parameters.
     * </p>
     * 
     * @param info The selection info fired by this event.
     * @param oldSelection The old selection or <code>null</code> if a selection has been added or the selections have been cleared.
     * @param newSelection The new selection or <code>null</code> if a selection has been removed or the selections have been cleared.
     * @param isAdjusting <code>true</code> if the range is being adjusted.
     */
    public void selectionChanged(SelectionInfo info, ISelection oldSelection, ISelection newSelection, boolean isAdjusting) {
        // nothing
    }
    
    /**
     * The cursor position has changed.
     * <p>
     * Implementors can get the new position through the passed parameter (i.e. {@link SelectionInfo}).
     * </p>
     * 
     * @param info The selection info fired by this event.
     */
    public void cursorPositionChanged(SelectionInfo info) {
        // nothing
    }
    
}
