package org.welrano.common.struct.skiplist;

import java.util.AbstractList;

/**
 * Read-only list of the aggregates of one level of a SkipList, in list order. Missing aggregates
 * are computed when read.
 */
public class SkipListAggregateView<E> extends AbstractList<E> {

    private final SkipListStruct<E> struct;
    private final int level;

    SkipListAggregateView(SkipListStruct<E> struct, int level) {
        this.struct = struct;
        this.level = level;
    }

    @Override
    public E get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
        }
        ISkipNode<E> node = struct.getManager().headList().get(level);
        for (int i = 0; i < index; i++) {
            node = node.getNext();
        }
        if (struct.getAggregator() != null) {
            struct.ensureAggregate(node);
        }
        return node.getAggregate();
    }

    @Override
    public int size() {
        return struct.getLevelSize(level);
    }

}
