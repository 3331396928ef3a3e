package org.welrano.common.struct.skiplist;

import java.util.Collection;

/**
 * Makes one item that summarizes consecutive items of a SkipList; a node of a higher level keeps
 * the aggregate of the nodes below it.
 */
public interface IAggregator<E> {

    /**
     * @param items consecutive items (or aggregates of the level below), in list order.
     * @return the aggregate of all of them.
     */
    E aggregate(Collection<E> items);

}
