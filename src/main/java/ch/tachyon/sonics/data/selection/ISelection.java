package ch.tachyon.sonics.data.selection;

import java.util.BitSet;

/**
 * An audio selection.
 * 
 * <p>
 * An instance of this interface must define a time range and channels over which
 * it is valid.
 * </p>
 */
public interface ISelection extends Cloneable {

    /**
     * Returns <code>true</code> if this selection interval is empty.
     * 
     * @return <code>true</code> if this selection interval is empty.
     */
    public boolean isEmpty();

    /**
     * Returns the <b>inclusive</b> starting position of this selection
     * interval.
     * <p>
     * This is the lowest time position of this selection interval among
     * all channels.
     * </p>
     * 
     * @return The <b>inclusive</b> starting position of this selection.
     */
    public long getBoundingStartPosition();

    /**
     * Returns the <b>exclusive</b> stopping position of this selection
     * interval.
     * <p>
     * This is the highest time position of this selection interval among
     * all channels.
     * </p>
     * 
     * @return The <b>exclusive</b> stopping position of this selection.
     */
    public long getBoundingStopPosition();

    /**
     * Returns the bit set of channels over which this selection interval
     * apply.
     * 
     * @return The bit set of channels over which this selection interval
     *         apply.
     */
    public BitSet getChannels();

    /**
     * Returns a clone of this selection interval.
     * 
     * @return A clone of this selection interval.
     */
    public ISelection clone();
    
}
