/*
 * Holds one in-memory skip-list node whose source position is not stored for good but handed on
 * during a walk. Each getter or setter of next, prev or down writes the neighbour's srcPos from
 * this node's own, and getItem pushes srcPos into an item that has coverage. A walk must therefore
 * start from a node whose position is right. For example, a node at 10 covering 5 gives its next
 * node 15, and a previous node covering 3 gets 7.
 */
package org.welrano.common.struct.skiplist;

/**
 * Skip-list node kept in memory. Like every ISkipNode it derives its source position while the
 * list is walked.
 */
class SkipNode<E> implements ISkipNode<E> {

    private final int level;
    private int width;
    private int nbElements;
    /**
     * Number of source positions this node spans. setItem sets it to the item's coverage when the
     * item has one, else to 1; setAggregate leaves it unchanged.
     */
    private long coverage;
    private long srcPos;
    private SkipNode<E> next;
    private SkipNode<E> prev;
    private SkipNode<E> down;
    /**
     * The item on the item level, the aggregate above it.
     */
    private E item;

    SkipNode(int level) {
        this.level = level;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getNbElements() {
        return nbElements;
    }

    @Override
    public void setNbElements(int nbElements) {
        this.nbElements = nbElements;
    }

    @Override
    public long getCoverage() {
        return coverage;
    }

    @Override
    public void setCoverage(long coverage) {
        this.coverage = coverage;
    }

    @Override
    public long getSrcPos() {
        return srcPos;
    }

    @Override
    public void setSrcPos(long srcPos) {
        this.srcPos = srcPos;
    }

    @Override
    public ISkipNode<E> getNext() {
        if (next != null) {
            next.srcPos = srcPos + coverage;
        }
        return next;
    }

    @Override
    public void setNext(ISkipNode<E> next) {
        this.next = (SkipNode<E>) next;
        if (next != null) {
            next.setSrcPos(srcPos + coverage);
        }
    }

    @Override
    public ISkipNode<E> getPrev() {
        if (prev != null) {
            // The previous node ends where this one starts, so its start comes from subtracting
            // its own coverage, not this node's.
            prev.srcPos = srcPos - prev.coverage;
        }
        return prev;
    }

    @Override
    public void setPrev(ISkipNode<E> prev) {
        this.prev = (SkipNode<E>) prev;
        if (prev != null) {
            prev.setSrcPos(srcPos - prev.getCoverage());
        }
    }

    @Override
    public ISkipNode<E> getDown() {
        if (down != null) {
            // A lower node starts at the same position as the node above it.
            down.srcPos = srcPos;
        }
        return down;
    }

    @Override
    public void setDown(ISkipNode<E> down) {
        this.down = (SkipNode<E>) down;
        if (down != null) {
            down.setSrcPos(srcPos);
        }
    }

    @Override
    public E getItem() {
        // The item's position is refreshed on every read, since the position only travels along
        // the walk.
        if (item instanceof IHasCoverage) {
            ((IHasCoverage) item).setSrcPos(srcPos);
        }
        return item;
    }

    @Override
    public void setItem(E item) {
        this.item = item;
        if (item instanceof IHasCoverage) {
            coverage = ((IHasCoverage) item).getCoverage();
            ((IHasCoverage) item).setSrcPos(srcPos);
        } else {
            coverage = 1;
        }
    }

    @Override
    public E getAggregate() {
        return getItem();
    }

    @Override
    public void setAggregate(E aggregate) {
        this.item = aggregate;
        if (aggregate instanceof IHasCoverage) {
            ((IHasCoverage) aggregate).setSrcPos(srcPos);
        }
    }

    /**
     * Drops the links; the item stays readable for the one who removed the node.
     */
    @Override
    public void dispose() {
        next = null;
        prev = null;
        down = null;
    }

}
