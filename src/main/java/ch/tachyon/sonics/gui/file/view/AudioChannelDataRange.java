/*
 * A mutable holder for a channel view's horizontal position span and vertical floor and ceiling.
 * It can be filled from a view, copied from another range, or set field by field. No setter checks
 * ordering, so start may exceed stop, or the floor may exceed the ceiling.
 */
package ch.tachyon.sonics.gui.file.view;

import ch.tachyon.sonics.data.view.AudioChannelDataView;

public class AudioChannelDataRange
{
    private long startPosition;
    private long stopPosition;
    private float verticalFloor;
    private float verticalCeil;

    /**
     * Leaves all four values at zero.
     */
    public AudioChannelDataRange()
    {

    }

    /**
     * Takes a snapshot of the view's values at construction time. Later changes to the view are
     * not reflected here.
     */
    public AudioChannelDataRange(final AudioChannelDataView view)
    {
        this.startPosition = view.getStartPosition();
        this.stopPosition = view.getStopPosition();
        this.verticalFloor = view.getVerticalFloor();
        this.verticalCeil = view.getVerticalCeil();
    }

    /**
     * Copies field by field. All fields are primitives, so the copy is independent of the source.
     */
    public AudioChannelDataRange(final AudioChannelDataRange other)
    {
        this.startPosition = other.startPosition;
        this.stopPosition = other.stopPosition;
        this.verticalCeil = other.verticalCeil;
        this.verticalFloor = other.verticalFloor;
    }

    public long getStartPosition()
    {
        return startPosition;
    }

    public void setStartPosition(final long startPos)
    {
        startPosition = startPos;
    }

    public long getStopPosition()
    {
        return stopPosition;
    }

    public void setStopPosition(final long stopPos)
    {
        stopPosition = stopPos;
    }

    public float getVerticalFloor()
    {
        return verticalFloor;
    }

    public void setVerticalFloor(float verticalFloor)
    {
        this.verticalFloor = verticalFloor;
    }

    public float getVerticalCeil()
    {
        return verticalCeil;
    }

    public void setVerticalCeil(float verticalCeil)
    {
        this.verticalCeil = verticalCeil;
    }

}
