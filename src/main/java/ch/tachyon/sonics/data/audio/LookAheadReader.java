/*
 * Prefetches consecutive blocks of the selected channels from AudioChannels on a daemon thread, so
 * a consumer can take them without waiting on I/O. The constructor starts run, which reads each
 * block into the next slot of a ring of preallocated buffers and puts it on a bounded queue.
 * readNext takes the blocks in order and copies them into the caller's arrays. An I/O error in the
 * thread is stored in a volatile field and rethrown by the next readNext. When the NoHardCache
 * property is "true", no thread or queue is created and readNext reads synchronously instead;
 * dispose clears alive and waits for the thread to end.
 */
package ch.tachyon.sonics.data.audio;

import ch.tachyon.sonics.data.CacheSizes;
import ch.tachyon.tunnel.utils.Debug;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.BitSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.welrano.common.utils.IDisposable;

/**
 * Reads blocks ahead in a separate thread using AudioChannels.read(BitSet,
 * long, float[][], int).
 */
public class LookAheadReader implements Runnable, IDisposable {

    /**
     * Read once at class load; setting the NoHardCache system property to "true" makes every read
     * run on the caller's thread.
     */
    private static final boolean DISABLE_CACHE =
            "true".equalsIgnoreCase(System.getProperty("NoHardCache"));

    private static final int QUEUE_SIZE = CacheSizes.getProcessBlocksPerSampleCaches() * 8;

    private final AudioChannels data;

    private final BitSet chanSet;

    private final int blockSize;

    private final long stopPos;

    private final BlockingQueue<float[][]> queue;

    private final float[][][] buffers;

    private int bufferIndex;

    private Thread reader;

    private long pos;

    private volatile boolean alive;

    private volatile IOException ioException;

    /**
     * Creates a new reader with the specified parameters.
     * 
     * @param data
     *            the audio data
     * @param chanSet
     *            the channel set
     * @param blockSize
     *            the block size
     * @param startPos
     *            starting position
     * @param stopPos
     *            first invalid position
     */
    public LookAheadReader(AudioChannels data, BitSet chanSet, int blockSize, long startPos, long stopPos) {
        this.data = data;
        this.chanSet = chanSet;
        this.blockSize = blockSize;
        this.pos = startPos;
        this.stopPos = stopPos;

        if (DISABLE_CACHE) {

            this.queue = null;
            this.buffers = null;
        }
        else {
            this.queue = new ArrayBlockingQueue<float[][]>(QUEUE_SIZE);
            // The ring has two buffers beyond the queue capacity: with the queue full, one more is
            // being copied by readNext and one is being filled by run, so the ring never
            // overwrites a buffer still in use.
            this.buffers = new float[QUEUE_SIZE + 2][chanSet.cardinality()][blockSize];

            this.reader = new Thread(this, "LookAhead Audio Reader");
            this.reader.setDaemon(true);
            this.alive = true;
            reader.start();
        }
    }

    /**
     * Reads a block from the look ahead queue.
     * 
     * @param output
     *            the target buffer
     * @throws IOException
     *             on I/O error
     */
    public void readNext(float[][] output) throws IOException {
        if (ioException != null) {
            throw ioException;
        }

        if (DISABLE_CACHE) {
            // The final block may be shorter: with blockSize 1024 and 300 samples left, only 300
            // are read, yet pos still advances by a full blockSize.
            int amount = (int) Math.min(blockSize, (stopPos - pos));

            data.read(chanSet, pos, output, amount);
            pos += blockSize;
        }
        else {
            try {
                // Blocks until run has queued a block; the empty array queued after an I/O error
                // wakes this call so the stored exception is thrown below.
                float[][] buffer = queue.take();
                if (ioException != null) {
                    throw ioException;
                }

                for (int i = 0; i < buffer.length; i++) {
                    // Copies a full blockSize per channel, so output needs one row per selected
                    // channel, each at least blockSize long.
                    System.arraycopy(buffer[i], 0, output[i], 0, blockSize);
                }

            } catch (InterruptedException ex) {
                Debug.error(ex);
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
    }

    public void run() {
        // Stops at stopPos or once dispose clears alive; an interrupt while waiting on a full
        // queue also ends the loop.
        while (alive && pos < stopPos) {
            try {
                int amount = (int) Math.min(blockSize, (stopPos - pos));

                data.read(chanSet, pos, buffers[bufferIndex], amount);

                try {
                    queue.put(buffers[bufferIndex]);
                } catch (InterruptedException ex) {
                    break;
                }

                bufferIndex = (bufferIndex + 1) % buffers.length;
                pos += blockSize;

            } catch (IOException ex) {
                ioException = ex;
                queue.offer(new float[0][]);
                break;
            }
        }
    }

    public void dispose() {
        // alive is only set when the thread is started, so with the cache disabled this returns at
        // once and reader is never touched.
        if (!alive) {
            return;
        }
        alive = false;
        // Draining the queue unblocks a reader waiting in put, so it can see alive false and exit.
        while (reader.isAlive()) {
            queue.poll();
        }
    }

}
