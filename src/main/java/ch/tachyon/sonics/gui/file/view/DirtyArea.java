/*
 * Tracks one horizontal dirty span in pixels as a half-open range [startX, stopX), with -1 in both
 * fields meaning clean. The span grows by union, shrinks only from its edges, and shifts when the
 * view scrolls, with clamping to the visible width.
 */
package ch.tachyon.sonics.gui.file.view;

public class DirtyArea
    implements Cloneable
{
    /**
     * Public and mutable. Both fields at -1 means clean, and isDirty treats either one being
     * non-negative as dirty.
     */
    public int startX = -1;
    public int stopX = -1;

    public DirtyArea()
    {
    }

    /**
     * Widens each bound independently to cover the union. For example, [10,20) followed by
     * markDirty(5,15) gives [5,20).
     */
    public void markDirty(final int startX, final int stopX)
    {
        if (this.startX >= 0)
        {
            this.startX = Math.min(this.startX, startX);
        }
        else
        {
            this.startX = startX;
        }
        if (this.stopX >= 0)
            this.stopX = Math.max(this.stopX, stopX);
        else
            this.stopX = stopX;
    }

    public void markDirty(final DirtyArea other)
    {
        if (other.isDirty())
            markDirty(other.startX, other.stopX);
    }

    /**
     * Only an edge pixel shrinks the span, and an interior x has no effect. For example, [10,12)
     * cleaned at 10 becomes [11,12). Cleaning 11 then makes startX 12, which is not below stopX
     * 12, so the area resets to clean.
     */
    public void markClean(final int x)
    {
        if (startX == x)
            startX++;
        else if (stopX - 1 == x)
            stopX--;
        if (startX >= stopX)
            markClean();
    }

    public void markClean()
    {
        startX = -1;
        stopX = -1;
    }

    public void copyFrom(final DirtyArea other)
    {
        startX = other.startX;
        stopX = other.stopX;
    }

    /**
     * Shifts the span by deltaX and clamps it to [0, width]. A start at 0 is not moved right, so a
     * span touching the left edge grows: with width 100, [0,10) scrolled by 5 becomes [0,15). In
     * the same way, a stop at width is not moved left: [90,100) scrolled by -5 becomes [85,100).
     */
    public void scroll(final int deltaX, final int width)
    {
        if (isDirty())
        {
            if (deltaX > 0)
            {
                if (startX > 0)
                    startX = Math.min(startX + deltaX, width);
                stopX = Math.min(stopX + deltaX, width);
            }
            else
            {
                startX = Math.max(startX + deltaX, 0);
                if (stopX < width)
                    stopX = Math.max(stopX + deltaX, 0);
            }
        }
    }

    public boolean isDirty()
    {
        if (startX >= 0 || stopX >= 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Only meaningful when dirty. A clean area returns 0.
     */
    public int getDirtyWidth()
    {
        return stopX - startX;
    }

    /**
     * Tests against the half-open range. A clean area, with both bounds at -1, never contains a
     * non-negative x.
     */
    public boolean contains(final int x)
    {
        assert x >= 0;
        if (x >= startX && x < stopX)
            return true;
        return false;
    }

    /**
     * True only when both areas are dirty and this span lies within the other's bounds.
     */
    public boolean isInside(final DirtyArea other)
    {
        if (other.isDirty() && isDirty())
        {
            if (startX >= other.startX && stopX <= other.stopX)
                return true;
            return false;
        }
        return false;
    }

    /**
     * An overlap test rather than containment. An empty or reversed query span never matches.
     */
    public boolean contains(final int startX, final int stopX)
    {
        if (isDirty() && startX < stopX)
        {
            if (startX < this.stopX && stopX > this.startX)
                return true;
            return false;
        }
        return false;
    }

    @Override
    public DirtyArea clone()
    {
        try
        {
            return (DirtyArea) super.clone();
        }
        catch (final CloneNotSupportedException ex)
        {
            // Cannot happen because the class implements Cloneable. A shallow copy is complete
            // here since both fields are ints.
            throw new InternalError();
        }
    }

    @Override
    public String toString()
    {
        if (isDirty())
            return new StringBuilder("[").append(startX)
                    .append("-")
                    .append(stopX)
                    .append("]")
                    .toString();
        return "[clean]";
    }

}
