package ch.tachyon.sonics.gui.selectors;

import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The SelectionsCombinator takes care of the logic of manipulating the ranges of a time range
 * selection by taking care of colliding or intersecting ranges. It either combines the new range
 * with the existing selection ranges or simply adds it, depending on the state of the combinator
 * (i.e. whether multi-selection is active or not). Prior selections are kept in memory to be
 * recalled in case the user cancels the drag operation.
 */
public class SelectionsCombinator {

    /**
     * Every rebuild starts from the snapshot taken in the constructor plus the current drag range,
     * so repeated calls during one drag never build on earlier results.
     */
    private final AudioFile file;

    private SelectionInfo selection;

    private boolean isCombining;

    /**
     * last known selections prior to this combination process. The ranges are cloned, so that this
     * represents the prior state of the selection.
     */
    private List<ISelection> prevSelections = null;

    /** if extending an existing range of an existing selection, then keep this selection */
    private TimeRangeSelection prevExtendingSelection = null;

    /**
     * indicates whether this dragged range has intersected any prior selection ranges during
     * manipulation.
     */
    private boolean hadIntersection = false;

    /**
     * Creates a new Selections Combinator that allows to combine the dragged range selection with
     * the prior selection (if any). This will store the current selection ranges until
     * {@link #cancel()} is called or the list is emptied.
     * 
     * @param file the audio file whose selection is being manipulated
     * @param isCombining if true, then the prior selection should be kept and extended. If false,
     *        then this means a new selection range should be created.
     * @param selection the new range selection created from that dragging action
     */
    public SelectionsCombinator(AudioFile file, boolean isCombining, TimeRangeSelection selection) {
        this.file = file;
        this.selection = file.getSelection();
        this.isCombining = isCombining;

        SelectionInfo selInfo = file.getSelection();
        // Each range is cloned so the prior state stays available for rebuilding and for cancel()
        // while the live ranges change during the drag.
        prevSelections = new ArrayList<ISelection>();
        for(ISelection sel : selInfo.getSelections()) {
            ISelection clone = sel.clone();
            // This is an identity match. The clone of the range being extended is remembered so it
            // is left out of intersection tests and merging, since the drag replaces its old
            // extent.
            if(sel == selection) {
                this.prevExtendingSelection = (TimeRangeSelection) clone;
            }
            this.prevSelections.add(clone);
        }
    }

    /**
     * Indicates that this combinator is combining ranges with existing selection, in contrast to
     * replacing the selection.
     * 
     * @return true if combining with the existing selection
     */
    public boolean isCombining() {
        return this.isCombining;
    }

    /**
     * Combine the current selection with the new given selection, while destroying any prior
     * selection ranges.
     * 
     * @param trSel the dragged range selection
     */
    public void combineWithCurrentSelection(TimeRangeSelection trSel) {
        if(intersectsCurrent(trSel)) {
            List<ISelection> newSelections = combineCurrentWith(trSel);
            // After this rebuild the live selection holds newly built ranges rather than trSel
            // itself.
            this.selection.clear();
            this.selection.addSelections(newSelections);
        } else {
            // This keeps the same drag range from being added again on every mouse event.
            if(!this.selection.getSelections().contains(trSel)) {
                this.selection.addSelection(trSel);
            }
        }
    }

    /**
     * Checks whether the current selection ranges intersect with the new range.
     * 
     * @param newSel the dragged range selection
     * @return true if an intersection was found now or earlier
     */
    private boolean intersectsCurrent(TimeRangeSelection newSel) {
        if(!this.isCombining) {
            /*
             * not in super extend mode, then each prior range is destroyed with each new range
             * selection being dragged
             */
            return false;
        }
        // The flag stays set for the rest of the drag. Once the selection has been rebuilt it no
        // longer holds the drag range, so taking the add branch would stack it on top of the
        // merged ranges.
        if(this.hadIntersection) {
            // already determined an intersection previously
            return true;
        }
        for(ISelection selection : prevSelections) {
            if(selection instanceof TimeRangeSelection//
                && selection != newSel && selection != prevExtendingSelection) {
                TimeRangeSelection trSel = (TimeRangeSelection) selection;
                if(newSel.intersects(trSel)) {
                    this.hadIntersection = true;
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Combines this new selection with all prior selection ranges, while keeping all non-Time Range
     * selections.
     * 
     * @param newSel the dragged range selection
     */
    private List<ISelection> combineCurrentWith(TimeRangeSelection newSel) {
        List<ISelection> result = new ArrayList<ISelection>();
        List<Long> points = new ArrayList<Long>();

        for(ISelection selection : prevSelections) {
            if(selection != newSel && selection != prevExtendingSelection) {
                if(selection instanceof TimeRangeSelection) {
                    TimeRangeSelection tr = (TimeRangeSelection) selection;
                    points.add(tr.getStartPosition());
                    points.add(tr.getStopPosition());
                } else {
                    // add all other selections that are non-time range selections
                    result.add(selection);
                }
            }
        }
        points.add(newSel.getStartPosition());
        points.add(newSel.getStopPosition());

        // Every range contributes exactly two points, so the pairing below always gets a stop for
        // each start.
        assert points.size() % 2 == 0;
        // Sorting the endpoints and pairing them off keeps the stretches covered by an odd number
        // of ranges. For example, prior [10,20] and drag [15,30] give points 10,15,20,30 and
        // ranges [10,15] and [20,30]. Two equal ranges cancel out, because each of their pairs has
        // stop == start.
        Collections.sort(points);
        Iterator<Long> iter = points.iterator();
        while(iter.hasNext()) {
            long start = iter.next();
            long stop = iter.next();
            if(stop > start) {
                // The new ranges span all channels, and the channel masks of prior ranges are not
                // carried over.
                result.add(new TimeRangeSelection(selection, start, stop, file.getAllChannelsMask()));
            }
        }
        return result;
    }

    /**
     * Cancels any current drag and drop selection operation and recreates the old selection.
     */
    public void cancel() {
        // The snapshot clones are put back rather than the original objects, so range objects held
        // elsewhere, such as the drag range, are no longer part of the selection afterwards.
        file.getSelection().clear();
        for(ISelection sel : prevSelections) {
            if(sel == prevExtendingSelection
                && prevExtendingSelection.getStopPosition() <= prevExtendingSelection.getStartPosition()) {
                // a range that was only just started by this drag did not exist before it
                continue;
            }
            file.getSelection().addSelection(sel);
        }
    }

}
