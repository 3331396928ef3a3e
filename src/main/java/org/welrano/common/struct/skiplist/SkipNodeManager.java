package org.welrano.common.struct.skiplist;

import java.util.List;

/**
 * Creates and keeps the nodes of a SkipList: in memory or elsewhere.
 */
public interface SkipNodeManager<E> {

    /**
     * @param level -1 for an item node, 0 and up for the aggregation levels.
     * @return a new, unlinked node of this level.
     */
    ISkipNode<E> newNode(int level);

    /**
     * @return the first node of each aggregation level, the level being the index.
     */
    List<ISkipNode<E>> headList();

    /**
     * @return the first item node, at position 0; null when the list is empty.
     */
    ISkipNode<E> getFirst();

    void setFirst(ISkipNode<E> node);

    /**
     * @return the last item node; null when the list is empty.
     */
    ISkipNode<E> getLast();

    void setLast(ISkipNode<E> node);

    /**
     * Write what is pending to the storage of the nodes.
     */
    void flush();

}
