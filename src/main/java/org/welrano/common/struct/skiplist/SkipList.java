package org.welrano.common.struct.skiplist;

import ch.tachyon.tunnel.utils.Pair;
import ch.tachyon.tunnel.utils.Utils;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

import org.welrano.common.utils.IDisposable;

/**
 * A SkipList is double linked list that can be addressed with indexes like in an array. A SkipNode is the equivalent of
 * a list item. Just like the elements of a double linked list, SkipNodes point to each other with next and prev
 * pointers. They also are connected hierarchically with up/down pointers. Every nth node is hoisted to the next highest
 * level and the coverage of those gaps is kept in the Nodes. With this we made a list of sublists.
 * That way we can calculate the position quite fast.
 */
public class SkipList<E> extends AbstractList<E> implements RandomAccess, IDisposable {

    private final SkipListStruct<E> struct;

    private final SkipNodeManager<E> manager;

    // for caching the last index/node pair.
    private int lastIndex = Integer.MIN_VALUE;
    private ISkipNode<E> lastNode;

    public SkipList() {
        // Uses 6 as the minimum skip factor.
        this(6);
    }

    /**
     * Create a new skip list.
     * 
     * @param minSkipFactor the factor by which the higher level is smaller.
     */
    public SkipList(int minSkipFactor) {
        this.struct = new SkipListStruct<E>(minSkipFactor);
        this.manager = struct.getManager();
    }

    public SkipList(int minSkipFactor, SkipNodeManager<E> manager) {
        this.struct = new SkipListStruct<E>(minSkipFactor, manager);
        this.manager = manager;
    }

    public SkipList(int minSkipFactor, SkipNodeManager<E> manager, IAggregator<E> aggregator) {
        this(minSkipFactor, manager);
        struct.setAggregator(aggregator);
    }

    public SkipList(int minSkipFactor, IAggregator<E> aggregator) {
        this(minSkipFactor);
        struct.setAggregator(aggregator);
    }

    private void clearCache() {
        lastIndex = Integer.MIN_VALUE;
        lastNode = null;
    }

    /**
     * Reuses the cached pair when the index equals it or is one step away, following next or prev.
     * Integer.MIN_VALUE in lastIndex means nothing is cached.
     */
    private ISkipNode<E> indexToNode(int index) {
        @SuppressWarnings("unchecked")
        ISkipNode<E> node;
        if (index == lastIndex) {
            node = lastNode;
        } else if (index == lastIndex + 1) {
            node = lastNode.getNext();
        } else if (index == lastIndex - 1) {
            node = lastNode.getPrev();
        } else {
            if (index == 0) {
                node = manager.getFirst();
                // The first node always starts at position 0.
                node.setSrcPos(0);
            } else if (index == struct.getSize() - 1) {
                node = manager.getLast();
                // The last node's srcPos is derived from the totals: total coverage 10 and last
                // coverage 3 give srcPos 7.
                long srcPos = struct.getTotalCoverage() - node.getCoverage();
                node.setSrcPos(srcPos);
                // the last node is not cached
                return node;
            } else {
                Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.indexToLocation(index);
                // node correct at last position.
                node = location.getSecond();
            }
        }
        lastIndex = index;
        lastNode = node;
        return node;

    }

    /**
     * Get the node that includes this position
     * 
     * @param position the position to be found.
     * @return the SkipNode containing this position.
     */
    public ISkipNode<E> positionToNode(long position) {
        Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.positionToLocation(position);
        return location.getSecond();
    }

    /**
     * like {@link #positionToNode(long)}, but walks up the path of the position as long as the average coverage of
     * the level is not bigger than <code>maxAvgCoverage</code>.
     * 
     * @param position the position to look for.
     * @param maxAvgCoverage the maximal average coverage of the level of the returned node.
     * @return the ISkipNode of the last level on the path whose average coverage is not bigger than maxAvgCoverage.
     */
    public ISkipNode<E> positionToNode(long position, long maxAvgCoverage) {
        Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.positionToLocation(position);
        ISkipNode<E>[] path = location.getFirst();
        ISkipNode<E> result = location.getSecond();

        // Walks the path levels in order and stops at the first level whose average coverage is
        // above the limit. When even path[0] is above it, the item node is returned.
        for (int i = 0; i < path.length; i++) {
            long avgCoverage = struct.getAvgCoverage(i);
            if (avgCoverage > maxAvgCoverage)
                break;
            result = path[i];
        }
        return result;
    }

    /**
     * Get the first node on this level.
     * 
     * @param level which level; negative for the item level.
     * @return the found node. is null if level doesn't exist
     */
    public ISkipNode<E> headNodeOfLevel(int level) {
        // Any negative level maps to the item level.
        if (level < 0)
            return manager.getFirst();
        List<ISkipNode<E>> headList = manager.headList();
        if (level < headList.size()) {
            return headList.get(level);
        }
        return null;
    }

    /**
     * get the index for a position.
     * 
     * @param position the position to look for. Less than total size.
     * @return the index.
     */
    public int positionToIndex(long position) {
        return struct.positionToIndex(position);
    }

    /**
     * Ensure that the aggregated values are inserted in this view. (neccessary after deserialisation).
     * 
     * @param node the node whose location is needed to be ensured.
     */
    public void ensureAggregate(ISkipNode<E> node) {
        if (struct.getAggregator() == null) {
            throw new IllegalStateException("No IAggregator was specified for this list");
        }
        struct.ensureAggregate(node);
    }

    @Override
    public E get(int index) {
        ISkipNode<E> node = indexToNode(index);
        E result = node.getItem();
        return result;

    }

    @Override
    public E set(int index, E element) {
        Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.indexToLocation(index);
        ISkipNode<E> node = location.getSecond();

        long oldCoverage = node.getCoverage();
        E result = node.getItem();
        node.setItem(element);
        long newCoverage = node.getCoverage();
        // With an aggregator, the path is touched even when coverage is unchanged, because
        // aggregates depend on the item itself.
        if (oldCoverage != newCoverage || struct.getAggregator() != null) {
            // The delta is added to every node on the path: old coverage 2 and new 5 add 3 to each
            // parent.
            long deltaCoverage = newCoverage - oldCoverage;
            struct.itemUpdated(deltaCoverage);

            // TODO optimize: aggregate doesn't have to be dropped if it is
            // updated.
            for (ISkipNode<E> parent : location.getFirst()) {
                if (deltaCoverage != 0) {
                    parent.setCoverage(parent.getCoverage() + deltaCoverage);
                }
                struct.clearAggregate(parent);
            }

        }
        return result;
    }

    /**
     * Coverage of an element: its own value if it implements IHasCoverage, otherwise 1.
     */
    private long coverage(E element) {
        return element instanceof IHasCoverage ? ((IHasCoverage) element).getCoverage() : 1;

    }

    public void add(int index, E element) {
        // Indexes shift after an insert, so the cached index/node pair would point one place off.
        clearCache();
        @SuppressWarnings("unchecked")
        boolean isAtEnd = index == this.size();
        Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.indexToLocation(index);
        ISkipNode<E>[] path = location.getFirst();
        ISkipNode<E> next = location.getSecond();

        ISkipNode<E> node = struct.newNode(-1, element);
        if (next != null) {
            ISkipNode<E> before = next.getPrev();
            if (before != null) {
                // The new node starts where its predecessor ends: predecessor srcPos 4 and
                // coverage 2 give 6.
                node.setSrcPos(before.getSrcPos() + before.getCoverage());
            } else {
                node.setSrcPos(0);
            }
            node.setNext(next);
            node.setPrev(before);
            next.setPrev(node);
            if (before != null) {
                before.setNext(node);
            }
        } else {
            // No successor, so the element is appended after the current last node.
            ISkipNode<E> last = manager.getLast();
            if (last != null) {
                // edge -> has to calculate position.
                long srcPos = struct.getTotalCoverage() - last.getCoverage();
                last.setSrcPos(srcPos);
                last.setNext(node);
            }
            node.setPrev(last);
            assert last == null || last.getSrcPos() >= 0;
            manager.setLast(node);
        }
        // handle first
        if (Utils.eq(manager.getFirst(), next)) {
            manager.setFirst(node);
        }
        // handle down[0]
        ISkipNode<E> level0 = path[0];
        // When path[0] pointed down to the successor, the new node now comes first under that
        // parent.
        if (Utils.eq(level0.getDown(), next)) {
            level0.setDown(node);
        }
        struct.itemAdded(path, coverage(element), isAtEnd);
    }

    public E remove(int index) {
        // Indexes after the removed element shift, so the cache is dropped.
        clearCache();
        Pair<ISkipNode<E>[], ISkipNode<E>> location = struct.indexToLocation(index);
        ISkipNode<E>[] path = location.getFirst();
        ISkipNode<E> victim = location.getSecond();

        // keep the sticky refs intact
        if (manager.getFirst().equals(victim)) {
            manager.setFirst(victim.getNext());
        }
        if (manager.getLast().equals(victim)) {
            manager.setLast(victim.getPrev());
        }

        ISkipNode<E> parent = path[0];
        assert struct.isChild(parent, victim);
        // When the victim was the first child of its parent, the down pointer moves on to its
        // successor.
        if (parent.getDown().equals(victim)) {
            parent.setDown(victim.getNext());
        }

        struct.removeNode(victim);

        E result = victim.getItem();
        // Elements that do not implement IHasCoverage count as 1.
        long coverage = coverage(result);
        struct.itemRemoved(path, coverage);
        return result;

    }

    @Override
    public int size() {
        return struct.getSize();
    }

    public int getNbAggregateLevels() {
        return struct.getNblevels();
    }

    /**
     * retrieve a List view for one aggregation level.
     * 
     * @param level the level to be viewed as {@link List}.
     * @return the viewer.
     */
    public SkipListAggregateView<E> getAggregateView(int level) {
        // Only existing aggregation levels are accepted; anything else throws.
        if (level >= 0 && level < getNbAggregateLevels()) {
            return new SkipListAggregateView<>(struct, level);
        }
        throw new IllegalArgumentException();
    }

    /**
     * check internal consitency of this structure.
     */
    @SuppressWarnings("boxing")
    public void assertCoherency() {
        struct.assertCoherency();
    }

    /**
     * Write this structure as a String.
     * 
     * @return the written String.
     */
    public String structToString() {
        return struct.toString();
    }

    public void dispose() {
        // The manager is disposed only when it implements IDisposable.
        if (manager instanceof IDisposable) {
            ((IDisposable) manager).dispose();
        }

    }

}
