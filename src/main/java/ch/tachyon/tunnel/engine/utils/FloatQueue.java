/*
 * First-in first-out queue of floats in a fixed ring, with separate read and write positions and a
 * size count. Each push and pop checks size before changing anything, so a failing call leaves the
 * queue as it was. The array variants copy in at most two System.arraycopy chunks, splitting where
 * the ring wraps.
 */
package ch.tachyon.tunnel.engine.utils;

public class FloatQueue {

    private final float[] data;
    private final int     capacity;
    private int           readPos;
    private int           writePos;
    private int           size;

    public FloatQueue(int capacity) {
        this(0, capacity);
    }

    public FloatQueue(int initSize, int capacity) {
        if (initSize > capacity) {
            throw new IllegalArgumentException();
        }
        this.capacity = capacity;
        this.data     = new float[capacity];
        // The first initSize slots count as queued zeros; a full start puts the write position at
        // 0, since capacity itself is out of range.
        this.writePos = (initSize == capacity) ? 0 : initSize;
        this.readPos  = 0;
        this.size     = initSize;
    }

    public int getSize() {
        return size;
    }

    public int getCapacity() {
        return capacity;
    }


    public void push(float value) {
        if (size >= capacity) {
            throw new IllegalStateException("Buffer overflow");
        }
        data[writePos] = value;
        writePos = (writePos + 1) % capacity;
        size++;
    }

    public void pushArray(float[] values) {
        pushArray(values, values.length);
    }

    public void pushArray(float[] values, int count) {
        pushArray(values, 0, count);
    }

    public void pushArray(float[] values, int offset, int count) {
        if (size + count > capacity) {
            throw new IllegalStateException("Buffer overflow");
        }
        // size is raised before copying because the loop uses count up.
        size += count;
        
        while (count > 0) {
            // e.g. capacity 8, writePos 6, count 5: two values go to 6 and 7, writePos wraps to 0,
            // and three go to 0..2.
            int amount = Math.min(count, capacity - writePos);
            System.arraycopy(values, offset, data, writePos, amount);
            writePos = (writePos + amount) % capacity;
            offset += amount;
            count -= amount;
        }
    }

    public float peek() {
        if (size == 0) {
            throw new IllegalStateException("Buffer underflow");
        }
        return data[readPos];
    }

    public float pop() {
        if (size == 0) {
            throw new IllegalStateException("Buffer underflow");
        }
        float result = data[readPos];
        size--;
        readPos  = (readPos + 1) % capacity;
        return result;
    }

    public void popArray(float[] target) {
        popArray(target, 0, target.length);
    }

    public void popArray(float[] target, int offset, int count) {
        // Draining works the same way, splitting at the end of the ring.
        if (size < count) {
            throw new IllegalStateException("Buffer underflow");
        }
        size -= count;
        
        while (count > 0) {
            int amount = Math.min(count, capacity - readPos);
            System.arraycopy(data, readPos, target, offset, amount);
            readPos = (readPos + amount) % capacity;
            offset += amount;
            count -= amount;
        }
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("FloatQueue{");
        builder.append("capacity=");
        builder.append(capacity);
        builder.append(",size=");
        builder.append(size);
        builder.append("}");

        return builder.toString();
    }
}
