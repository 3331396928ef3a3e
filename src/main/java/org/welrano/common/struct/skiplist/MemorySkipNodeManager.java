/*
 * Keeps a SkipList's nodes on the heap: the head of each level, the first and last item nodes, and
 * nodes that are changed in place, so flush has nothing to write.
 */
package org.welrano.common.struct.skiplist;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the nodes of a SkipList in memory.
 */
class MemorySkipNodeManager<E> implements SkipNodeManager<E> {

    /**
     * Head node of each level, indexed by level; the struct adds and removes entries as levels
     * come and go.
     */
    private final List<ISkipNode<E>> headList = new ArrayList<>();
    private ISkipNode<E> first;
    private ISkipNode<E> last;

    @Override
    public ISkipNode<E> newNode(int level) {
        return new SkipNode<>(level);
    }

    @Override
    public List<ISkipNode<E>> headList() {
        return headList;
    }

    @Override
    public ISkipNode<E> getFirst() {
        // Positions are only derived while walking, so the first item's position is reset to 0
        // before any walk starts from it.
        if (first != null) {
            first.setSrcPos(0);
        }
        return first;
    }

    @Override
    public void setFirst(ISkipNode<E> node) {
        first = node;
    }

    @Override
    public ISkipNode<E> getLast() {
        return last;
    }

    @Override
    public void setLast(ISkipNode<E> node) {
        last = node;
    }

    @Override
    public void flush() {
        // Nothing is pending: every change is made on the nodes themselves.
    }

}
