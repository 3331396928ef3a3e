package ch.tachyon.sonics.data.selection;

import java.util.BitSet;

/**
 * A time range selection.
 * 
 * <p>
 * The start position and stop position of this range can be modified. To
 * ensure that all listeners are notified, users must not modify the range
 * directly but use the {@link #setStartPosition(long)},
 * {@link #setStopPosition(long)} or
 * {@link #setRange(long, long, boolean)} methods.
 * </p>
 * 
 * <p>
 * A CopyOnWrite strategy is used for event notification when a TimeRange is
 * modified. The {@link #clone()}method is used to clone this instance before it
 * is modified. Both the old and the new selection are then passed to method
 * {@link SelectionInfo#fireSelectionChanged(ISelection, ISelection, boolean)}
 * as parameters.
 * </p>
 */
public class TimeRangeSelection implements ISelection {
    
    private final SelectionInfo selectionInfo;
    
    /**
     * The starting position of this selection. The start position
     * <b>is</b> included in the range.
     */
    private long startPosition;
    
    /**
     * The stopping position of this selection. The stop position
     * <b>is not</b> included in the range.
     */
    private long stopPosition;
    
    private BitSet channels;
    
    private boolean adjusting;
    
    /**
     * Creates a new range selection.
     * 
     * @param selectionInfo
     *                The selection info.
     * @param start
     *                The <b>inclusive</b> start position.
     * @param stop
     *                The <b>exclusive</b> stopping position.
     * @param channels
     *                The channels this selection applies to.
     */
    public TimeRangeSelection(SelectionInfo selectionInfo, long start, long stop, BitSet channels) {
        this.selectionInfo = selectionInfo;
        this.startPosition = start;
        this.stopPosition = stop;
        this.channels = channels;
    }
    
    public long getStartPosition() {
        return startPosition;
    }
    
    public void setStartPosition(long pos) {
        if (pos != startPosition) {
            // The clone keeps the values from before the change and is sent as the old selection.
            // Object.clone is shallow, so the clone shares this instance's channels BitSet.
            TimeRangeSelection previous = clone();
            startPosition = pos;
            selectionInfo.fireSelectionChanged(previous, this, false);
        }
    }
    
    public long getStopPosition() {
        return stopPosition;
    }
    
    public void setStopPosition(long pos) {
        if (pos != stopPosition) {
            TimeRangeSelection previous = clone();
            stopPosition = pos;
            selectionInfo.fireSelectionChanged(previous, this, false);
        }
    }
    
    public void setRange(long pos1, long pos2, boolean adjusting) {
        // A change to the adjusting flag alone also fires. Ending a drag on an unchanged range
        // therefore still sends a final event with adjusting set to false.
        if (pos1 != startPosition || pos2 != stopPosition || this.adjusting != adjusting) {
            TimeRangeSelection previous = clone();
            this.startPosition = pos1;
            this.stopPosition = pos2;
            this.adjusting = adjusting;
            selectionInfo.fireSelectionChanged(previous, this, adjusting);
        }
    }
    
    public long getBoundingStartPosition() {
        return startPosition;
    }

    public long getBoundingStopPosition() {
        return stopPosition;
    }
    
    public BitSet getChannels() {
        return channels;
    }
    
    public boolean isEmpty() {
        // Start equal to stop is empty because stop is exclusive. A reversed range also counts as
        // empty.
        if (startPosition >= stopPosition) {
            return true;
        }
        return false;
    }
    
    public boolean intersects(TimeRangeSelection other) {
        // Strict comparisons: ranges that only touch, such as [0-10] and [10-20], do not
        // intersect.
        if (startPosition < other.stopPosition && stopPosition > other.startPosition) {
            return true;
        }
        return false;
    }
    
    /**
     * Merges the other range with this one if they overlap or are adjacent.
     * 
     * @param other
     *                The other TimeRange.
     * @return <code>true</code> if the other range is empty or could be merged.
     */
    public boolean merge(TimeRangeSelection other) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot merge on an empty selection");
        }
        if (other.isEmpty()) {
            return true;
        }
        TimeRangeSelection old = clone();
        // Non-strict comparisons, unlike intersects: adjacent ranges [0-10] and [10-20] merge into
        // [0-20]. The other range's channels are not looked at.
        if (startPosition <= other.stopPosition
            && stopPosition >= other.startPosition) {
            startPosition = Math.min(startPosition, other.startPosition);
            stopPosition = Math.max(stopPosition, other.stopPosition);
            selectionInfo.fireSelectionChanged(old, this, false);
            return true;
        }
        return false;
    }
    
    @Override
    public TimeRangeSelection clone() {
        try {
            return (TimeRangeSelection) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new InternalError();
        }
    }
    
    @Override
    public String toString() {
        return new StringBuilder("[").append(startPosition)
            .append("-").append(stopPosition).append("]@").append(channels)
            .toString();
    }

}
