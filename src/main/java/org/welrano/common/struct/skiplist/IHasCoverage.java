package org.welrano.common.struct.skiplist;

/**
 * An item that covers a range of positions in a SkipList. Items that do not implement it cover
 * one position each.
 */
public interface IHasCoverage {

    /**
     * @return the number of positions this item covers.
     */
    long getCoverage();

    /**
     * Set by the list to the position where this item starts.
     * 
     * @param srcPos the start position.
     */
    void setSrcPos(long srcPos);

}
