package org.welrano.common.struct.skiplist;

import org.welrano.common.utils.IDisposable;

/**
 * A node of a SkipList. Level -1 holds the items; a node of level 0 or higher stands for
 * <code>nbElements</code> consecutive nodes of the level below, starting at its down node, and
 * keeps their number of items (width), their total coverage and their aggregate.
 * <p>
 * The source position is not stored: it is derived while walking, each step (next, prev, down)
 * setting it on the node it reaches from the position of the node it starts at.
 */
public interface ISkipNode<E> extends IDisposable {

    /**
     * @return -1 for an item node, 0 and up for the aggregation levels.
     */
    int getLevel();

    /**
     * @return the number of items below this node.
     */
    int getWidth();

    void setWidth(int width);

    /**
     * @return the number of nodes directly below this node.
     */
    int getNbElements();

    void setNbElements(int nbElements);

    /**
     * @return the number of positions covered by this node.
     */
    long getCoverage();

    void setCoverage(long coverage);

    long getSrcPos();

    void setSrcPos(long srcPos);

    ISkipNode<E> getNext();

    void setNext(ISkipNode<E> next);

    ISkipNode<E> getPrev();

    void setPrev(ISkipNode<E> prev);

    /**
     * @return the first node below this one; null on the item level.
     */
    ISkipNode<E> getDown();

    void setDown(ISkipNode<E> down);

    /**
     * @return the item of an item node, the aggregate of a higher node.
     */
    E getItem();

    /**
     * Set the item; the coverage of the node becomes that of the item.
     */
    void setItem(E item);

    /**
     * @return the aggregate of this node (the item itself on the item level), null while unknown.
     */
    E getAggregate();

    /**
     * Set the aggregate; the coverage is left as it is.
     */
    void setAggregate(E aggregate);

}
