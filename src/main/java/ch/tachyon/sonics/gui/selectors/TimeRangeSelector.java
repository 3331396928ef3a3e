package ch.tachyon.sonics.gui.selectors;

import ch.tachyon.sonics.data.audio.AudioChannel;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;

import java.awt.event.MouseEvent;

import org.welrano.common.gui.AwtTools;

/**
 * The TimeRangeSelector handles the selection of Time Ranges while watching mouse clicks (and
 * drags). If a selection exists and contiguous multi-selection is active, then the closest
 * existing selection range is continued.
 */
public class TimeRangeSelector {

    private AudioFile audioFile;

    private SelectionInfo selection;

    private AudioChannel channel;

    /**
     * This is the pixel the drag is measured from. When an existing range is extended, it is moved
     * onto the locked end of that range.
     */
    private int startDragX;

    private boolean dragStarted;

    /** previously selected start time */
    private long prevStartPos = Long.MAX_VALUE;

    /** previously selected end time */
    private long prevStopPos = Long.MIN_VALUE;

    /**
     * The selections combinator merges the dragged range with the current selection, if
     * multi-selection is active.
     */
    private SelectionsCombinator combinator;

    private TimeRangeSelection dragSelection;

    /**
     * Selects the current channel that should be manipulated.
     * 
     * @param channel the channel to manipulate
     */
    public void setCurrentChannel(AudioChannel channel) {
        this.channel = channel;
        this.audioFile = channel.getFile();
        this.selection = audioFile.getSelection();
    }

    private long toLocation(int xCoord, int roundPos) {
        return channel.getView().getPanel().fromXCoord(xCoord, roundPos);
    }

    private int toPixel(long location, int roundPos) {
        return channel.getView().getPanel().toXCoord(location, roundPos);
    }

    /**
     * Informs the dragger that the mouse has been pressed. This will act accordingly depending on
     * the selected channel and whether extending the selection or not.
     * 
     * @param event the mouse event
     */
    public void mousePressed(MouseEvent event) {
        // This is handled before the state reset, so the active combinator is still there to
        // restore the prior selection.
        if(event.getButton() == MouseEvent.BUTTON3) {
            // right click: cancel selection
            cancelSelection();
            return;
        }

        // These sentinels make the min and max in mouseDragged ignore them, unless an end of an
        // existing range gets locked below.
        prevStartPos = Long.MAX_VALUE;
        prevStopPos = Long.MIN_VALUE;
        dragStarted = false;
        combinator = null;

        // The combinator is already null here, so drags with any other button are ignored.
        if(event.getButton() != MouseEvent.BUTTON1) {
            return;
        }

        startDragX = event.getX();
        long startPos = toLocation(startDragX, 0);
        long stopPos = startPos;

        // clip position into allowed ranges
        long cursorPosition = Math.max(0, Math.min(audioFile.getLength(), startPos));
        selection.setCursorPosition(cursorPosition);

        dragSelection = null;

        if(AwtTools.isContiguousMultiSelect(event)) {
            // while in contiguous selection mode, find the next selection range and lock the drag
            // start time either to the start or stop time
            long pos = toLocation(startDragX, 0);
            TimeRangeSelection closest = null;
            long closestDistance = Long.MAX_VALUE;

            /*
             * Find next closest selection.
             */
            for(ISelection sel : selection.getSelections()) {
                if(sel instanceof TimeRangeSelection) {
                    TimeRangeSelection candidate = (TimeRangeSelection) sel;
                    long distance =
                        Math.min(Math.abs(candidate.getStartPosition() - pos),
                            Math.abs(candidate.getStopPosition() - pos));
                    // The comparison is strict, so on equal distance the first range found wins.
                    if(distance < closestDistance) {
                        closest = candidate;
                        closestDistance = distance;
                    }
                }
            }

            // keep the far end of the closest selection fixed and drag the near end
            if(closest != null) {
                dragSelection = closest;
                if(Math.abs(pos - closest.getStartPosition()) < Math.abs(pos
                    - closest.getStopPosition())) {
                    long lockedPos = closest.getStopPosition();
                    // Both bounds are set to the locked end so the dragged range keeps containing
                    // it, whichever side the pointer moves to.
                    prevStartPos = lockedPos;
                    prevStopPos = lockedPos;
                    stopPos = lockedPos;

                    startPos = toLocation(startDragX, -1);
                    // The drag origin moves onto the locked end, so the pixel span in mouseDragged
                    // runs from there to the pointer.
                    startDragX = toPixel(lockedPos, -1);
                } else {
                    long lockedPos = closest.getStartPosition();
                    prevStartPos = lockedPos;
                    prevStopPos = lockedPos;
                    startPos = lockedPos;

                    stopPos = toLocation(startDragX, 1);
                    startDragX = toPixel(lockedPos, 1);
                }
            }
        }

        /*
         * A new range starts with start == stop position. Only when the drag proceeds is the range
         * interesting.
         */
        if(dragSelection == null) {
            dragSelection =
                new TimeRangeSelection(selection, startPos, stopPos, audioFile.getAllChannelsMask());
            selection.addSelection(dragSelection);
        } else {
            // Reusing the existing range makes it the combinator's extended selection, so its old
            // extent is excluded from merging.
            dragSelection.setRange(startPos, stopPos, true);
        }

        // Combining happens only with the multi-select modifier. Otherwise the other ranges are
        // dropped once the drag actually moves.
        combinator = new SelectionsCombinator(audioFile, AwtTools.isMultiSelect(event), dragSelection);
        combinator.combineWithCurrentSelection(dragSelection);
    }

    /**
     * Cancels the current selection.
     */
    private void cancelSelection() {
        if(combinator != null) {
            this.combinator.cancel();
            // Clearing these turns the rest of the gesture into a no-op, because the drag range
            // may not be part of the restored selection.
            this.combinator = null;
            this.dragSelection = null;
        }
    }

    public void mouseDragged(MouseEvent event) {
        if(combinator == null) {
            return;
        }

        int stopDragX = event.getX();
        // Nothing is replaced until the pointer leaves the press pixel, so a plain click keeps the
        // existing ranges.
        if((stopDragX != startDragX) && !dragStarted) {
            if(!combinator.isCombining()) {
                selection.clear();
                selection.addSelection(dragSelection);
            }
            dragStarted = true;
        }
        if(!dragStarted) {
            return;
        }

        int startX = Math.min(startDragX, stopDragX);
        int stopX = Math.max(startDragX, stopDragX);
        // Clipping to [0, file length] is done after merging with the locked end.
        long startPos = Math.min(toLocation(startX, -1), prevStartPos);
        if(startPos < 0) {
            startPos = 0;
        }

        long stopPos = Math.max(toLocation(stopX, 1), prevStopPos);
        if(stopPos > audioFile.getLength()) {
            stopPos = audioFile.getLength();
        }

        dragSelection.setRange(startPos, stopPos, true);
        combinator.combineWithCurrentSelection(dragSelection);
    }

    public void mouseReleased(MouseEvent event) {
        // This applies the final pointer position first. It does nothing if the press was
        // cancelled or was not a left press.
        mouseDragged(event);

        if(combinator == null) {
            return;
        }

        // A click without movement leaves a zero-length range, which is removed instead of kept.
        if(dragSelection.isEmpty()) {
            selection.removeSelection(dragSelection);
        } else {
            // finish previous range selection
            dragSelection.setRange(dragSelection.getStartPosition(),
                dragSelection.getStopPosition(), false);
            combinator.combineWithCurrentSelection(dragSelection);
        }
        // The cursor ends at the start of the drag range, even when that range was removed as
        // empty.
        selection.setCursorPosition(Math.max(0,
            Math.min(audioFile.getLength(), dragSelection.getStartPosition())));
        combinator = null;
        dragSelection = null;
    }

    public void mouseMoved(MouseEvent event) {
    }

    public void mouseClicked(MouseEvent event) {
        if(event.getButton() == MouseEvent.BUTTON1) {
            /*
             * Left Button
             */
            if(event.getClickCount() == 2) {
                // double-click clears selection and jumps to start position at 0 time.
                selection.clear();
                selection.setCursorPosition(0);
            } else if(event.getClickCount() == 3) {
                // triple-click selects the whole file
                selection.clear();
                TimeRangeSelection trSel =
                    new TimeRangeSelection(selection, 0, audioFile.getLength(),
                        audioFile.getAllChannelsMask());
                selection.addSelection(trSel);
            }
        }
    }
}
