package ch.tachyon.sonics.effect.utils.median;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A binary heap of int by index.
 * Serves as an utitility for implementing treap-like data structures.
 */
public abstract class IndexBinaryHeap {

    private static final int DEFAULT_INITIAL_CAPACITY = 11;

    private int[] queue;
    private int size = 0;

    public IndexBinaryHeap() {
        this(DEFAULT_INITIAL_CAPACITY);
    }

    /**
     * Creates a heap with the specified initial capacity.
     *
     * @param initialCapacity the initial capacity for this heap
     * @throws IllegalArgumentException if {@code initialCapacity} is
     *         less than 1
     */
    public IndexBinaryHeap(int initialCapacity) {
        if(initialCapacity < 1) {
            throw new IllegalArgumentException();
        }
        queue = new int[initialCapacity];
    }
    
    /**
     * Compares two elements specified by their indexes.
     * Usually fetches the elements and compares them.
     * @param i1 index 1
     * @param i2 index 2
     * @return Returns negative, zero, or positive as i1 &lt; i2, i1 == i2, or i1 &gt; i2
     */
    protected abstract int compare(final int i1, final int i2);
    
    /**
     * Notify of the location of the element.
     * Usually sets the location to the index array and remembers the location.
     * @param e the element
     * @param loc the new location
     */
    protected abstract void setLocation(final int e, final int loc);
   
    /**
     * Increases the capacity of the array.
     *
     * @param minCapacity the desired minimum capacity
     */
    private void grow(int minCapacity) {
        // A negative minCapacity means size + 1 overflowed int.
        if(minCapacity < 0) {// overflow
            throw new OutOfMemoryError();
        }
        int oldCapacity = queue.length;
        // Double size if small; else grow by 50%
        int newCapacity = (oldCapacity < 64) ? ((oldCapacity + 1) * 2) : ((oldCapacity / 2) * 3);
        if(newCapacity < 0) {// overflow
            newCapacity = Integer.MAX_VALUE;
        }
        if(newCapacity < minCapacity) {
            newCapacity = minCapacity;
        }
        queue = Arrays.copyOf(queue, newCapacity);
    }

    public boolean add(int e) {
        int i = size;
        if(i >= queue.length) {
            // Elements are plain ints ordered by compare, the smallest on top. setLocation is
            // called every time an element lands at a position, so subclasses can find it again
            // for removeAt.
            grow(i + 1);
        }
        size = i + 1;
        if(i == 0) {
            queue[0] = e;
            setLocation(e, 0);
        } else {
            siftUp(i, e);
        }
        return true;
    }

    public int peek() {
        if(size == 0) {
            throw new NoSuchElementException();
        }
        return queue[0];
    }

    public int getSize() {
        return size;
    }

    public void clear() {
        // do not clear queue, only set size to 0
        size = 0;
    }

    public int poll() {
        if(size == 0) {
            throw new NoSuchElementException();
        }
        int s = --size;
        int result = queue[0];
        // The last element fills the root hole and is sifted down. With one element left there is
        // nothing to reorder.
        int x = queue[s];
        if(s != 0) {
            siftDown(0, x);
        }
        return result;
    }

    public int getAt(int i) {
        assert i >= 0 && i < size;
        return queue[i];
    }

    public void removeAt(int i) {
        assert i >= 0 && i < size;
        int s = --size;
        // If the removed element was last, nothing has to move.
        if(s != i) {
            int moved = queue[s];
            // The last element fills the hole at i. If sifting down does not move it, it may be
            // smaller than its new parent, so it is sifted up instead.
            siftDown(i, moved);
            if(queue[i] == moved) {
                siftUp(i, moved);
            }
        }
    }

    /**
     * Inserts item x at position k, maintaining heap invariant by
     * promoting x up the tree until it is greater than or equal to
     * its parent, or is the root.
     * @param k insertion position
     * @param x value
     */
    private void siftUp(int k, int x) {
        while(k > 0) {
            // Parent of k is (k - 1) / 2, and the unsigned shift halves it.
            int parent = (k - 1) >>> 1;
            int e = queue[parent];
            if(compare(x, e) >= 0) {
                break;
            }
            queue[k] = e;
            setLocation(e, k);
            k = parent;
        }
        queue[k] = x;
        setLocation(x, k);
    }

    /**
     * Inserts item x at position k, maintaining heap invariant by
     * demoting x down the tree repeatedly until it is less than or
     * equal to its children or is a leaf.
     *
     * @param k the position to fill
     * @param x the item to insert
     */
    private void siftDown(int k, int x) {
        // Only positions below size / 2 have a child. Uses the already decremented size, so the
        // vacated last slot is never read.
        int half = size >>> 1;
        while(k < half) {
            int child = (k << 1) + 1;
            int c = queue[child];
            int right = child + 1;
            // Follow the smaller child so the heap order holds after the swap.
            if(right < size && compare(c, queue[right]) > 0) {
                c = queue[child = right];
            }
            if(compare(x, c) <= 0) {
                break;
            }
            queue[k] = c;
            setLocation(c, k);
            k = child;
        }
        queue[k] = x;
        setLocation(x, k);
    }    

    @Override
    public String toString() {
        return Arrays.toString(Arrays.copyOf(queue, size));
    }
}
