package org.welrano.common.struct.skiplist;

import ch.tachyon.tunnel.utils.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The levels of a SkipList. Level -1 holds the items. Each node of level 0 and up stands for at
 * most 2 * minSkipFactor consecutive nodes of the level below; a removal leaves at least
 * minSkipFactor wherever a sibling can share, and an append leaves the last nodes short. The top
 * level has 2 to 2 * minSkipFactor nodes, or is level 0. The nodes of one level are linked across
 * the whole list, so children move between two neighbours by changing counts and down pointers
 * only.
 * <p>
 * A location is the path of the parents on levels 0 (index 0) up to the top, and the item node.
 */
class SkipListStruct<E> {

    private final int minSkipFactor;
    private final int maxElements;
    private final SkipNodeManager<E> manager;
    /**
     * Number of nodes on each level, the level being the index.
     */
    private final List<Integer> levelSizes = new ArrayList<>();
    private IAggregator<E> aggregator;
    private int size;
    private long totalCoverage;

    SkipListStruct(int minSkipFactor) {
        this(minSkipFactor, new MemorySkipNodeManager<E>());
    }

    SkipListStruct(int minSkipFactor, SkipNodeManager<E> manager) {
        this.minSkipFactor = minSkipFactor;
        this.maxElements = 2 * minSkipFactor;
        this.manager = manager;
        // Level 0 always has a head, even for an empty list: it is where the first item goes.
        ISkipNode<E> head = manager.newNode(0);
        head.setSrcPos(0);
        manager.headList().add(head);
        levelSizes.add(1);
    }

    SkipNodeManager<E> getManager() {
        return manager;
    }

    IAggregator<E> getAggregator() {
        return aggregator;
    }

    void setAggregator(IAggregator<E> aggregator) {
        this.aggregator = aggregator;
    }

    int getSize() {
        return size;
    }

    long getTotalCoverage() {
        return totalCoverage;
    }

    int getNblevels() {
        return levelSizes.size();
    }

    int getLevelSize(int level) {
        return levelSizes.get(level);
    }

    long getAvgCoverage(int level) {
        return totalCoverage / levelSizes.get(level);
    }

    ISkipNode<E> newNode(int level, E element) {
        ISkipNode<E> result = manager.newNode(level);
        result.setItem(element);
        return result;
    }

    /**
     * @param index from 0 to the size; the size gives the path to the last item and no node.
     */
    Pair<ISkipNode<E>[], ISkipNode<E>> indexToLocation(int index) {
        return locate(index, false, new int[1]);
    }

    /**
     * @param position a position; past the end the last item is found.
     */
    Pair<ISkipNode<E>[], ISkipNode<E>> positionToLocation(long position) {
        return locate(position, true, new int[1]);
    }

    int positionToIndex(long position) {
        int[] index = new int[1];
        locate(position, true, index);
        return index[0];
    }

    /**
     * Walks from the head of the top level to the right while the target lies past the node, then
     * down, on each level. Each step sets the source position of the node it reaches.
     * 
     * @param target an item index, or a position when byPosition is set.
     * @param index receives the index of the found item.
     */
    private Pair<ISkipNode<E>[], ISkipNode<E>> locate(long target, boolean byPosition, int[] index) {
        int top = levelSizes.size() - 1;
        @SuppressWarnings("unchecked")
        ISkipNode<E>[] path = new ISkipNode[top + 1];
        ISkipNode<E> node = manager.headList().get(top);
        int items = 0;
        long position = 0;
        for (int level = top; level >= 0; level--) {
            while ((byPosition ? position + node.getCoverage() : items + node.getWidth()) <= target) {
                ISkipNode<E> next = node.getNext();
                if (next == null) {
                    break;
                }
                items += node.getWidth();
                position += node.getCoverage();
                node = next;
            }
            path[level] = node;
            node = node.getDown();
        }
        // On the item level an index past the last item ends on no node, a position on the last.
        while (node != null && (byPosition ? position + node.getCoverage() : items + 1) <= target) {
            ISkipNode<E> next = node.getNext();
            if (next == null && byPosition) {
                break;
            }
            items++;
            position += node.getCoverage();
            node = next;
        }
        index[0] = items;
        return new Pair<ISkipNode<E>[], ISkipNode<E>>(path, node);
    }

    boolean isChild(ISkipNode<E> parent, ISkipNode<E> node) {
        return indexOfChild(parent, node) >= 0;
    }

    private int indexOfChild(ISkipNode<E> parent, ISkipNode<E> node) {
        ISkipNode<E> child = parent.getDown();
        for (int i = 0; i < parent.getNbElements(); i++) {
            if (child.equals(node)) {
                return i;
            }
            child = child.getNext();
        }
        return -1;
    }

    /**
     * Unlinks the node from its level and disposes it; its item stays readable.
     */
    void removeNode(ISkipNode<E> node) {
        unlink(node);
        node.dispose();
    }

    private void unlink(ISkipNode<E> node) {
        ISkipNode<E> prev = node.getPrev();
        ISkipNode<E> next = node.getNext();
        if (prev != null) {
            prev.setNext(next);
        }
        if (next != null) {
            next.setPrev(prev);
            // The successor now starts where the node started.
            next.setSrcPos(node.getSrcPos());
        }
    }

    void itemUpdated(long deltaCoverage) {
        totalCoverage += deltaCoverage;
    }

    /**
     * Counts an item that was linked under path[0], then splits every node of the path that got
     * more than 2 * minSkipFactor children, adding a level when the top one gets too long.
     * 
     * @param isAtEnd the item was appended: the last nodes are then split so that the left part
     *            stays full, which packs a list that is built by appending.
     */
    void itemAdded(ISkipNode<E>[] path, long coverage, boolean isAtEnd) {
        size++;
        totalCoverage += coverage;
        for (ISkipNode<E> node : path) {
            node.setWidth(node.getWidth() + 1);
            node.setCoverage(node.getCoverage() + coverage);
            clearAggregate(node);
        }
        ISkipNode<E> node = path[0];
        node.setNbElements(node.getNbElements() + 1);
        for (int level = 0; node.getNbElements() > maxElements; level++) {
            split(node, level, isAtEnd);
            ISkipNode<E> parent;
            if (level + 1 < path.length) {
                parent = path[level + 1];
                parent.setNbElements(parent.getNbElements() + 1);
            } else if (levelSizes.get(level) > maxElements) {
                parent = addLevel();
            } else {
                break;
            }
            node = parent;
        }
    }

    /**
     * Moves the children of the node past the split point to a new node that follows it.
     */
    private void split(ISkipNode<E> node, int level, boolean isAtEnd) {
        int nbElements = node.getNbElements();
        int keep = isAtEnd ? maxElements : nbElements / 2;
        ISkipNode<E> child = node.getDown();
        int width = 0;
        long coverage = 0;
        for (int i = 0; i < keep; i++) {
            width += widthOf(child);
            coverage += child.getCoverage();
            child = child.getNext();
        }
        ISkipNode<E> next = node.getNext();
        ISkipNode<E> right = manager.newNode(level);
        right.setSrcPos(node.getSrcPos() + coverage);
        right.setNbElements(nbElements - keep);
        right.setWidth(node.getWidth() - width);
        right.setCoverage(node.getCoverage() - coverage);
        right.setDown(child);
        node.setNbElements(keep);
        node.setWidth(width);
        node.setCoverage(coverage);
        clearAggregate(node);
        node.setNext(right);
        right.setPrev(node);
        right.setNext(next);
        if (next != null) {
            next.setPrev(right);
        }
        levelSizes.set(level, levelSizes.get(level) + 1);
    }

    /**
     * Adds a level on top with one node over the whole current top level.
     */
    private ISkipNode<E> addLevel() {
        int level = levelSizes.size();
        List<ISkipNode<E>> heads = manager.headList();
        ISkipNode<E> result = manager.newNode(level);
        result.setSrcPos(0);
        result.setNbElements(levelSizes.get(level - 1));
        result.setWidth(size);
        result.setCoverage(totalCoverage);
        result.setDown(heads.get(level - 1));
        heads.add(result);
        levelSizes.add(1);
        return result;
    }

    /**
     * Counts an item that was unlinked from under path[0], then mends the path from the bottom up:
     * a node left with too few children takes some from a sibling or merges with it, an empty
     * node without sibling leaves its level. Top levels left with one node are dropped.
     */
    void itemRemoved(ISkipNode<E>[] path, long coverage) {
        size--;
        totalCoverage -= coverage;
        for (ISkipNode<E> node : path) {
            node.setWidth(node.getWidth() - 1);
            node.setCoverage(node.getCoverage() - coverage);
            clearAggregate(node);
        }
        path[0].setNbElements(path[0].getNbElements() - 1);
        for (int level = 0; level < path.length && shrink(path, level); level++) {
            // the parent lost a child: mend it too
        }
        List<ISkipNode<E>> heads = manager.headList();
        for (int top = levelSizes.size() - 1; top > 0 && levelSizes.get(top) == 1; top--) {
            heads.remove(top).dispose();
            levelSizes.remove(top);
        }
    }

    /**
     * @return true when the parent of path[level] lost a child.
     */
    private boolean shrink(ISkipNode<E>[] path, int level) {
        ISkipNode<E> node = path[level];
        int nbElements = node.getNbElements();
        if (nbElements >= minSkipFactor) {
            return false;
        }
        ISkipNode<E> parent = level + 1 < path.length ? path[level + 1] : null;
        ISkipNode<E> left = node;
        ISkipNode<E> right;
        if (parent == null) {
            // On the top level any neighbour will do.
            if (levelSizes.get(level) == 1) {
                return false;
            }
            right = node.getNext();
            if (right == null) {
                right = node;
                left = node.getPrev();
            }
        } else {
            int index = indexOfChild(parent, node);
            if (index < parent.getNbElements() - 1) {
                right = node.getNext();
            } else if (index > 0) {
                right = node;
                left = node.getPrev();
            } else {
                // An only child is kept unless it is empty.
                if (nbElements > 0) {
                    return false;
                }
                if (parent.getDown().equals(node)) {
                    parent.setDown(node.getNext());
                }
                if (node.getPrev() == null) {
                    manager.headList().set(level, node.getNext());
                }
                removeNode(node);
                levelSizes.set(level, levelSizes.get(level) - 1);
                parent.setNbElements(parent.getNbElements() - 1);
                return true;
            }
        }
        if (left.getNbElements() + right.getNbElements() <= maxElements) {
            merge(left, right, level);
            if (parent == null) {
                return false;
            }
            parent.setNbElements(parent.getNbElements() - 1);
            return true;
        }
        balance(left, right);
        return false;
    }

    /**
     * Gives the children of right to left, and removes right from its level.
     */
    private void merge(ISkipNode<E> left, ISkipNode<E> right, int level) {
        if (left.getNbElements() == 0) {
            left.setDown(right.getDown());
        }
        ISkipNode<E> next = right.getNext();
        left.setNbElements(left.getNbElements() + right.getNbElements());
        left.setWidth(left.getWidth() + right.getWidth());
        left.setCoverage(left.getCoverage() + right.getCoverage());
        clearAggregate(left);
        left.setNext(next);
        if (next != null) {
            next.setPrev(left);
        }
        right.dispose();
        levelSizes.set(level, levelSizes.get(level) - 1);
    }

    /**
     * Moves children across the border of two neighbours so that each has half of them.
     */
    private void balance(ISkipNode<E> left, ISkipNode<E> right) {
        int nbLeft = left.getNbElements();
        int total = nbLeft + right.getNbElements();
        int keep = total / 2;
        // The first child of right; what moves from left to right (negative) or back is counted.
        ISkipNode<E> border = right.getDown();
        int width = 0;
        long coverage = 0;
        for (int i = nbLeft; i < keep; i++) {
            width += widthOf(border);
            coverage += border.getCoverage();
            border = border.getNext();
        }
        for (int i = nbLeft; i > keep; i--) {
            border = border.getPrev();
            width -= widthOf(border);
            coverage -= border.getCoverage();
        }
        left.setNbElements(keep);
        left.setWidth(left.getWidth() + width);
        left.setCoverage(left.getCoverage() + coverage);
        right.setNbElements(total - keep);
        right.setWidth(right.getWidth() - width);
        right.setCoverage(right.getCoverage() - coverage);
        right.setSrcPos(right.getSrcPos() + coverage);
        right.setDown(border);
        clearAggregate(left);
        clearAggregate(right);
    }

    private static int widthOf(ISkipNode<?> node) {
        return node.getLevel() < 0 ? 1 : node.getWidth();
    }

    void clearAggregate(ISkipNode<E> node) {
        if (aggregator != null) {
            node.setAggregate(null);
        }
    }

    /**
     * Computes the aggregate of the node from those of its children, computing theirs first where
     * they are missing. An item node is its own aggregate.
     */
    void ensureAggregate(ISkipNode<E> node) {
        if (node.getLevel() < 0 || node.getAggregate() != null) {
            return;
        }
        List<E> items = new ArrayList<>(node.getNbElements());
        ISkipNode<E> child = node.getDown();
        for (int i = 0; i < node.getNbElements(); i++) {
            ensureAggregate(child);
            items.add(child.getAggregate());
            child = child.getNext();
        }
        node.setAggregate(aggregator.aggregate(items));
    }

    /**
     * Checks every link and count of the structure.
     * 
     * @throws IllegalStateException at the first fault found.
     */
    void assertCoherency() {
        List<ISkipNode<E>> heads = manager.headList();
        check(heads.size() == levelSizes.size(), "levels: " + heads.size() + " heads, " + levelSizes.size() + " sizes");
        int top = levelSizes.size() - 1;
        check(top == 0 || levelSizes.get(top) > 1 && levelSizes.get(top) <= maxElements, "size of top level");
        for (int level = top; level >= 0; level--) {
            int nodes = 0;
            int width = 0;
            long coverage = 0;
            ISkipNode<E> expectedChild = level > 0 ? heads.get(level - 1) : manager.getFirst();
            ISkipNode<E> prev = null;
            for (ISkipNode<E> node = heads.get(level); node != null; node = node.getNext()) {
                check(node.getLevel() == level, "level of " + node);
                check(node.getSrcPos() == coverage, "position of " + node);
                check(prev == null || prev.equals(node.getPrev()), "prev link of " + node);
                check(node.getNbElements() > 0 || size == 0, "empty node " + node);
                check(node.getNbElements() <= maxElements, "too many children in " + node);
                int childWidth = 0;
                long childCoverage = 0;
                ISkipNode<E> child = node.getDown();
                check(size == 0 || child.equals(expectedChild), "down link of " + node);
                for (int i = 0; i < node.getNbElements(); i++) {
                    check(child != null && child.getLevel() == level - 1, "child " + i + " of " + node);
                    childWidth += widthOf(child);
                    childCoverage += child.getCoverage();
                    child = child.getNext();
                }
                check(childWidth == node.getWidth() && childCoverage == node.getCoverage(), "counts of " + node);
                expectedChild = child;
                nodes++;
                width += node.getWidth();
                coverage += node.getCoverage();
                prev = node;
            }
            check(expectedChild == null, "level " + (level - 1) + " goes on past its parents");
            check(nodes == levelSizes.get(level), "size of level " + level);
            check(width == size && coverage == totalCoverage, "totals of level " + level);
        }
        ISkipNode<E> last = null;
        for (ISkipNode<E> node = manager.getFirst(); node != null; node = node.getNext()) {
            last = node;
        }
        check(last == null ? manager.getLast() == null : last.equals(manager.getLast()), "last item");
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * One line a level, from the top, each node as its number of children, width and coverage;
     * then the items.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        List<ISkipNode<E>> heads = manager.headList();
        for (int level = heads.size() - 1; level >= 0; level--) {
            result.append(level).append(':');
            for (ISkipNode<E> node = heads.get(level); node != null; node = node.getNext()) {
                result.append(" [").append(node.getNbElements()).append('/').append(node.getWidth());
                result.append('/').append(node.getCoverage()).append(']');
            }
            result.append('\n');
        }
        result.append("items:");
        for (ISkipNode<E> node = manager.getFirst(); node != null; node = node.getNext()) {
            result.append(' ').append(node.getItem());
        }
        return result.toString();
    }

}
