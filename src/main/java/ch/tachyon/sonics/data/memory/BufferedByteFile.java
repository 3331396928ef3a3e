/*
 * Caches fixed-size, aligned blocks of another ISimpleByteFile in memory. Reads look for a block
 * in the read cache, then in the write queue, and only then load it from the target. Writes move
 * the block from the read cache into a FIFO write queue and mark it dirty; when the queue exceeds
 * MAX_WRITE_BUFFERS, the oldest block is written to the target. flush writes out every queued
 * block, but skips this while nothing has been evicted and at most MAX_CACHED_INSTANCES instances
 * exist, so small files can stay entirely in memory.
 */
package ch.tachyon.sonics.data.memory;

import ch.tachyon.sonics.data.CacheSizes;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.welrano.common.struct.CacheMap;

/**
 * Decorates any ISimpleByteFile with a simple caching strategy.
 */
public class BufferedByteFile implements ISimpleByteFile {

    /**
     * NoHardCache limits the write queue to one block; NoCache bypasses caching for both reads and
     * writes.
     */
    private static final boolean DISABLE_HARD_CACHE =
            "true".equalsIgnoreCase(System.getProperty("NoHardCache"));

    private static final boolean DISABLE_CACHE = "true".equalsIgnoreCase(System.getProperty("NoCache"));

    private static final int BUFFER_SIZE = CacheSizes.getByteCacheSize();

    private static final int MAX_WRITE_BUFFERS = DISABLE_HARD_CACHE ? 1 : 40;

    private static final int MAX_CACHED_INSTANCES = 20;

    /**
     * The number of live instances, raised by the constructor and lowered by dispose; flush
     * consults it.
     */
    private static volatile int nbInstances;
    static {
        nbInstances = 0;
    }

    private final ISimpleByteFile target;

    private Queue<Buffer> writeQueue = new LinkedList<Buffer>();

    private Map<Long, Buffer> readCache = new CacheMap<Long, Buffer>();

    private boolean dataWritten = false;

    /**
     * One BUFFER_SIZE block starting at an aligned position; size counts the valid bytes, which is
     * below BUFFER_SIZE at the end of the data.
     */
    static class Buffer {

        long position;

        byte[] data;

        int size;

        boolean dirty;

        public Buffer(long position) {
            data = new byte[BUFFER_SIZE];
            assert position % BUFFER_SIZE == 0;
            this.position = position;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append("pos:");
            result.append(position);
            result.append(",size:");
            result.append(size);
            result.append(",dirty:");
            result.append(dirty);
            return result.toString();
        }
    }

    public BufferedByteFile(ISimpleByteFile target) {
        this.target = target;
        nbInstances++;
    }

    /**
     * The start of the block containing position; with a block size of 4096, position 5000 maps to
     * 4096.
     */
    private long roundToBufferPos(long position) {
        return position - (position % BUFFER_SIZE);
    }

    public int read(long pos, byte[] where, int offset, int length) throws IOException {
        if (DISABLE_CACHE) {
            return target.read(pos, where, offset, length);
        }

        int remaining = length;

        while (remaining > 0) {
            long bufferPos = roundToBufferPos(pos);
            Buffer buffer = loadBuffer(bufferPos);

            int bufferOffset = (int) (pos - bufferPos);
            assert bufferOffset >= 0 && bufferOffset < BUFFER_SIZE;

            // Clamped at 0 when the offset lies beyond the valid bytes of a short final block,
            // which then ends the loop.
            int amount = Math.max(0, Math.min(buffer.size - bufferOffset, remaining));
            System.arraycopy(buffer.data, bufferOffset, where, offset, amount);

            remaining -= amount;
            pos += amount;
            offset += amount;

            // A short block marks the end of the data, so the result may be less than length.
            if (buffer.size < BUFFER_SIZE) {
                break;
            }
        }
        return length - remaining;
    }

    private Buffer loadBuffer(long bufferPos) throws IOException {
        assert bufferPos % BUFFER_SIZE == 0;

        Buffer result = readCache.get(bufferPos);
        if (result != null) {
            return result;
        }

        // Queued write blocks may hold newer data than the target, so they are checked before
        // reading the target.
        for (Buffer buffer : writeQueue) {
            if (buffer.position == bufferPos) {
                return buffer;
            }
        }

        result = new Buffer(bufferPos);
        result.size = target.read(bufferPos, result.data, 0, BUFFER_SIZE);

        readCache.put(bufferPos, result);
        return result;
    }

    public void write(long pos, byte[] data, int offset, int length) throws IOException {

        int remaining = length;

        while (remaining > 0) {
            long bufferPos = roundToBufferPos(pos);
            // Removed from the read cache even when caching is off, so later reads cannot return a
            // stale copy.
            Buffer buffer = readCache.remove(bufferPos);

            int bufferOffset = (int) (pos - bufferPos);
            assert bufferOffset >= 0 && bufferOffset < BUFFER_SIZE;

            // Splits the write at block boundaries, so each piece stays inside one block.
            int amount = Math.min(BUFFER_SIZE - bufferOffset, remaining);

            if (DISABLE_CACHE) {
                target.write(pos, data, offset, amount);
            }
            else {
                delayedWrite(buffer, pos, data, offset, amount);
            }

            remaining -= amount;
            pos += amount;
            offset += amount;
        }
    }

    private void delayedWrite(Buffer cachedBuffer, long pos, byte[] data, int offset, int length)
            throws IOException {
        long bufferPos = roundToBufferPos(pos);
        int bufferOffset = (int) (pos - bufferPos);

        Buffer buffer = null;
        for (Iterator<Buffer> iter = writeQueue.iterator(); iter.hasNext();) {
            Buffer item = iter.next();
            if (item.position == bufferPos) {
                buffer = item;
                // Removed here and appended again below, so the queue is ordered by last write and
                // eviction takes the block written longest ago.
                iter.remove();
                break;
            }
        }

        if (buffer == null) {
            buffer = cachedBuffer;
        }

        if (buffer == null) {
            buffer = new Buffer(bufferPos);

            // Loads the existing bytes unless this write starts at the block start and reaches its
            // end. Writing 100 bytes at position 5000 with 4096-byte blocks starts at offset 904,
            // so the block is read first.
            if (bufferPos < pos || bufferOffset + length < BUFFER_SIZE) {
                buffer.size = target.read(bufferPos, buffer.data, 0, BUFFER_SIZE);
            }
        }

        System.arraycopy(data, offset, buffer.data, bufferOffset, length);
        // size only grows, so writing inside a longer block keeps its tail.
        buffer.size = Math.max(buffer.size, bufferOffset + length);
        buffer.dirty = true;

        writeQueue.add(buffer);

        while (writeQueue.size() > MAX_WRITE_BUFFERS) {
            Buffer last = writeQueue.remove();
            if (last.dirty) {
                target.write(last.position, last.data, 0, last.size);
                // Once any block has gone to the target, flush no longer skips its work.
                dataWritten = true;
            }
        }
    }

    public long getLength() {
        long result = target.getLength();

        for (Buffer buffer : writeQueue) {
            // Dirty queued blocks may extend past the target's end.
            if (buffer.dirty && buffer.position + buffer.size > result) {
                result = buffer.position + buffer.size;
            }
        }

        return result;
    }

    public void flush() throws IOException {
        // Writes nothing while every dirty block is still only in memory and no more than
        // MAX_CACHED_INSTANCES instances exist.
        if (!dataWritten && nbInstances <= MAX_CACHED_INSTANCES) {
            return;
        }
        while (!writeQueue.isEmpty()) {
            Buffer buffer = writeQueue.remove();

            if (buffer.dirty) {
                target.write(buffer.position, buffer.data, 0, buffer.size);
            }
        }
    }

    public void dispose() {
        target.dispose();
        nbInstances--;
    }
}
