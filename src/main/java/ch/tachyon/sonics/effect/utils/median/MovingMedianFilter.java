package ch.tachyon.sonics.effect.utils.median;

import java.util.Arrays;
import java.util.Random;

import org.welrano.common.dsp.IMovingFilter;

/**
 * Moving Median Filter based on Median Heap.<br>
 * <code>O(log(n))</code> operations for push.<br>
 * <code>O(1)</code> operations for median retrieval.<br>
 * Implemented by two IndexBinaryHeaps which are kept balanced,<br>
 * ie. their sizes differ by at most one.<br>
 * An array of size n is used to keep track of the heap locations.<br>
 * The heap arrays remain at about half the rolling window size.
 */
public class MovingMedianFilter implements IMovingFilter {

    private final int size;
    private final float[] buffer;
    private int index;
    private final int[] locations;
    private final IndexBinaryHeap loHeap;
    private final IndexBinaryHeap hiHeap;

    public MovingMedianFilter(int size) {
        // With size 1 both heaps would be empty during push, and getMedian would throw.
        if(size < 2) {
            throw new IllegalArgumentException();
        }
        this.size = size;
        buffer = new float[size];
        locations = new int[size];
        // loHeap is a max heap, locations are stored as negative values
        loHeap = new IndexBinaryHeap(size / 2 + 2) {

            @Override
            protected void setLocation(int e, int loc) {
                locations[e] = - loc - 1;
            }

            @Override
            protected int compare(int i1, int i2) {
                return - Float.compare(buffer[i1], buffer[i2]);
            }
        };
        // hiHeap is a min heap, locations are stored as non-negative values
        hiHeap = new IndexBinaryHeap(size / 2 + 2) {

            @Override
            protected void setLocation(int e, int loc) {
                locations[e] = loc;
            }

            @Override
            protected int compare(int i1, int i2) {
                return Float.compare(buffer[i1], buffer[i2]);
            }
        };
        // The window starts full of zeros, split between the heaps. The median is therefore 0
        // until real values outnumber them.
        for(int i = 0; i < size; i++) {
            if(i < size / 2) {
                loHeap.add(i);
            } else {
                hiHeap.add(i);
            }
        }
    }

    @Override
    public void push(float value) {
        // remove old value from the heap containing it
        int lastLoc = locations[index];
        // Removing the oldest sample first keeps each heap within size / 2 + 2, so the heaps never
        // grow.
        if(lastLoc < 0) {
            loHeap.removeAt(-lastLoc - 1);
        } else {
            hiHeap.removeAt(lastLoc);
        }
        // write new value to proper heap
        buffer[index] = value;
        // The median is taken over the window without the new value. value < median <= min of
        // hiHeap, and value >= median >= max of loHeap, so either heap keeps every low value <=
        // every high value.
        float median = getMedian();
        if(value < median) {
            loHeap.add(index);
        } else {
            hiHeap.add(index);
        }
        // The index wraps, so the slot overwritten next always holds the oldest sample.
        index = (index + 1) % size;
        // balance heaps, sizes differ by at most one
        int loSize = loHeap.getSize();
        int hiSize = hiHeap.getSize();
        // Remove and add shift the size difference by at most 2, so a single move restores
        // balance.
        if(loSize > hiSize + 1) {
            // low heap is too big, take the max value and put to high heap
            int indexToMove = loHeap.poll();
            hiHeap.add(indexToMove);
        } else if(hiSize > loSize + 1) {
            // high heap is too big, take the min value and put to low heap
            int indexToMove = hiHeap.poll();
            loHeap.add(indexToMove);
        }
    }

    public float getMedian() {
        int loSize = loHeap.getSize();
        int hiSize = hiHeap.getSize();
        // With an odd count, the top of the larger heap is the middle value.
        if(loSize > hiSize) {
            int index = loHeap.peek();
            return buffer[index];
        } else if(loSize < hiSize) {
            int index = hiHeap.peek();
            return buffer[index];
        } else {
            int loIndex = loHeap.peek();
            int hiIndex = hiHeap.peek();
            // With an even count, the two middle values are averaged.
            return (buffer[loIndex] + buffer[hiIndex]) / 2.0f;
        }
    }

    @Override
    public float getFiltered() {
        return getMedian();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("heaps ");
        result.append(loHeap.toString());
        result.append(" ");
        result.append(hiHeap.toString());
        result.append("\npartition [");
        for(int i = 0; i < loHeap.getSize(); i++) {
            if(i > 0) {
                result.append(",");
            }
            result.append(buffer[loHeap.getAt(i)]);
        }
        result.append("] [");
        for(int i = 0; i < hiHeap.getSize(); i++) {
            if(i > 0) {
                result.append(",");
            }
            result.append(buffer[hiHeap.getAt(i)]);
        }
        result.append("]");
        result.append("\nlocations ");
        result.append(Arrays.toString(locations));
        result.append("\nbuffer ");
        result.append(Arrays.toString(buffer));
        return result.toString();
    }

    /** strictly for testing */
    public static void main(String[] args) {
        MovingMedianFilter filter = new MovingMedianFilter(21);
        Random rnd = new Random(0L);
        float prevValue = 0.0f;
        for(int i = 0; i < 1000; i++) {
            float newValue = rnd.nextFloat();
            // Smoothing the random values makes the median track visibly behind the signal.
            float value = prevValue * 0.9f + newValue * 0.1f;
            prevValue = value;
            filter.push(value);
            float median = filter.getMedian();
            int width = 120;
            int pv = (int) (value * width);
            int pm = (int) (median * width);
            for(int k = 0; k <= width; k++) {
                if(k == pv && k == pm) {
                    // This character marks where the value and the median fall on the same column.
                    System.out.print("\u253c");
                } else if(k == pm) {
                    System.out.print("|");
                } else if(k == pv) {
                    System.out.print("-");
                } else {
                    System.out.print(" ");
                }
            }
            System.out.println();
        }
    }
}
