/*
 * Replaces a range of the selected channels block by block. One daemon thread reads each input
 * block at the shared position and deletes it; the other inserts processed blocks at that same
 * position and advances it, so output takes the place of input as processing goes on. The caller
 * alternates readDeleteNext, which hands out input from deleteQueue, and insertNext, which queues
 * a copy of processed output on insertQueue. Both threads touch the audio data and deletePos only
 * under ioLock. I/O errors from either thread are stored and rethrown by the caller's next call,
 * and dispose waits until queued inserts are taken before stopping both threads.
 */
package ch.tachyon.sonics.data.audio;

import ch.tachyon.sonics.data.CacheSizes;
import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.Monitor;
import ch.tachyon.tunnel.utils.ThreadUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.welrano.common.utils.IDisposable;

/**
 * Applies read, delete and insert commands in independent threads.
 */
public class ParallelReadDeleteInsert implements IDisposable {

    private static final int QUEUE_SIZE = CacheSizes.getProcessBlocksPerSampleCaches() * 8;

    /**
     * Identity sentinel that dispose offers to make insertLoop exit; insertLoop breaks on it
     * before inserting anything.
     */
    private static final AudioBuffer EOF_MARK = new AudioBuffer(0, 0);

    /**
     * Sentinel compared by identity in readDeleteNext; the deleter queues it after an I/O error.
     */
    private static final float[][] ERROR_MARK = new float[0][0];

    private final AudioChannels data;

    private final BitSet chanSet;

    private final int blockSize;

    private final BlockingQueue<float[][]> deleteQueue;

    private final BlockingQueue<AudioBuffer> insertQueue;

    /**
     * A ring of QUEUE_SIZE + 2 blocks, so the block being filled and the block readDeleteNext is
     * still copying from are never among those waiting in deleteQueue.
     */
    private final float[][][] readBuffers;

    /**
     * A ring of reusable blocks for insertNext, allocated lazily and reallocated only when an
     * incoming block has more samples than the slot holds.
     */
    private final AudioBuffer[] writeBuffers;

    /**
     * The block currently being handed out and the read offset in it; together they carry leftover
     * samples over to the next readDeleteNext call.
     */
    private float[][] curReadBuffer;

    private int curReadIndex;

    private final Object ioLock = new Monitor("ioLock");

    private final long total;

    private int readBufferIndex;

    private int writeBufferIndex;

    /**
     * The insertion and deletion point, shared by both threads under ioLock. The deleter never
     * advances it and reads each next block at the same place after deleting the previous one;
     * only the inserter moves it, by the number of samples inserted.
     */
    private long deletePos;

    /**
     * Input samples read and deleted so far, counted against total.
     */
    private long done;

    private Thread inserter;

    private Thread deleter;

    private volatile boolean alive;

    private volatile IOException ioException;

    /**
     * Creates a new parallel read-process-insert processor.
     * 
     * @param data
     *            the audio data
     * @param chanSet
     *            the channel set
     * @param blockSize
     *            the block size
     * @param pos
     *            starting position
     * @param total
     *            number of samples to process
     */
    public ParallelReadDeleteInsert(AudioChannels data, BitSet chanSet, int blockSize, long pos, long total) {
        this.data = data;
        this.chanSet = chanSet;
        this.blockSize = blockSize;
        this.deletePos = pos;
        this.total = total;
        this.deleteQueue = new ArrayBlockingQueue<float[][]>(QUEUE_SIZE);
        this.insertQueue = new ArrayBlockingQueue<AudioBuffer>(QUEUE_SIZE);
        this.readBuffers = new float[QUEUE_SIZE + 2][chanSet.cardinality()][blockSize];
        this.writeBuffers = new AudioBuffer[QUEUE_SIZE + 2];

        this.deleter = new Thread(new Runnable() {
            public void run() {
                readDeleteLoop();
            }
        }, "LookAhead Audio Read/Delete");
        this.deleter.setDaemon(true);

        this.inserter = new Thread(new Runnable() {
            public void run() {
                insertLoop();
            }
        }, "Delayed Audio Inserter");
        this.inserter.setDaemon(true);
        this.alive = true;
        deleter.start();
        inserter.start();
    }

    /**
     * Reads a processed block from the internal queue and delete the block
     * after read.
     * 
     * @param output
     *            the target buffer
     * @throws IOException
     *             on I/O error
     */
    public void readDeleteNext(float[][] output) throws IOException {
        if (ioException != null) {
            throw ioException;
        }

        try {
            int dstIndex = 0;
            // Fills output from as many queued blocks as needed. With blockSize 1024 and an output
            // length of 1500, the first call uses a whole block plus 476 samples of the next,
            // leaving curReadIndex at 476 for the following call.
            while (dstIndex < output[0].length) {

                if (curReadBuffer == null || curReadIndex >= curReadBuffer[0].length) {
                    curReadBuffer = deleteQueue.take();
                    curReadIndex = 0;
                    // ioException is stored before the sentinel is queued, so it is already set
                    // when this branch throws it.
                    if (curReadBuffer == ERROR_MARK) {
                        curReadBuffer = null;
                        throw ioException;
                    }
                }

                int amount = Math.min(output[0].length - dstIndex, curReadBuffer[0].length - curReadIndex);
                for (int i = 0; i < output.length; i++) {
                    System.arraycopy(curReadBuffer[i], curReadIndex, output[i], dstIndex, amount);
                }
                curReadIndex += amount;
                dstIndex += amount;
            }

        } catch (InterruptedException ex) {
            Debug.error(ex);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    /**
     * Adds the processed data to internal queue and appends the data to the
     * audio stream.
     * 
     * @param data
     *            the processed data
     * @throws IOException
     *             on I/O error
     */
    public void insertNext(float[][] data) throws IOException {
        if (ioException != null) {
            throw ioException;
        }

        AudioBuffer buffer = writeBuffers[writeBufferIndex];
        // Reuses the slot when it is large enough; nbSamples then records the actual length, so a
        // slot of 2048 samples may carry a block of 1000.
        if (buffer == null || buffer.data[0].length < data[0].length) {
            buffer = new AudioBuffer(data.length, data[0].length);
            writeBuffers[writeBufferIndex] = buffer;
        }
        buffer.nbSamples = data[0].length;
        writeBufferIndex = (writeBufferIndex + 1) % writeBuffers.length;

        // The data is copied, so the caller may reuse its arrays as soon as this returns.
        for (int i = 0; i < data.length; i++) {
            System.arraycopy(data[i], 0, buffer.data[i], 0, data[i].length);
        }

        try {
            // Blocks while QUEUE_SIZE blocks are still waiting to be inserted.
            insertQueue.put(buffer);
        } catch (InterruptedException ex) {
            Debug.error(ex);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    public void readDeleteLoop() {
        while (alive) {
            try {
                // Once total samples are done, amount becomes 0 and every further block is all
                // zeros. With blockSize 1024 and total 2500, the blocks carry 1024, 1024 and 452
                // samples, and the last is padded with 572 zeros.
                int amount = (int) Math.min(blockSize, (total - done));

                if (amount > 0) {
                    // Read and delete happen under one lock, so the inserter cannot move deletePos
                    // or insert between them.
                    synchronized (ioLock) {
                        data.read(chanSet, deletePos, readBuffers[readBufferIndex], amount);
                        data.delete(chanSet, deletePos, amount);
                    }
                }
                if (amount < blockSize) {
                    for (int i = 0; i < readBuffers[readBufferIndex].length; i++) {
                        Arrays.fill(readBuffers[readBufferIndex][i], amount, blockSize, 0f);
                    }
                }

                try {
                    deleteQueue.put(readBuffers[readBufferIndex]);
                } catch (InterruptedException ex) {
                    break;
                }

                readBufferIndex = (readBufferIndex + 1) % readBuffers.length;
                done += amount;

            } catch (IOException ex) {
                ioException = ex;
                try {
                    // put waits for room in a full queue, so a readDeleteNext blocked in take
                    // receives the sentinel.
                    deleteQueue.put(ERROR_MARK);
                } catch (InterruptedException ie) {
                    // Leaving anyway
                }
                break;
            }
        }
    }

    public void insertLoop() {
        AudioBuffer insertData = null;
        while (alive) {
            try {
                // Wakes dispose, which waits on insertQueue until the queue is empty.
                if (insertQueue.isEmpty()) {
                    synchronized (insertQueue) {
                        insertQueue.notify();
                    }
                }

                try {
                    insertData = insertQueue.take();
                    if (insertData == EOF_MARK) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    Debug.warn(ex);
                    break;
                }

                int amount = insertData.nbSamples;
                synchronized (ioLock) {
                    // Inserts at the point the deleter last read from, then moves that point past
                    // the new samples so the next insert follows them.
                    data.insert(chanSet, deletePos, insertData.data, amount);
                    deletePos += amount;
                }

            } catch (IOException ex) {
                ioException = ex;
                break;
            }
        }
        // A final notify, so a dispose still waiting wakes after this thread ends, for example
        // after an I/O error.
        synchronized (insertQueue) {
            insertQueue.notify();
        }
    }

    public void dispose() {
        synchronized (insertQueue) {
            // Blocks until the inserter has taken every queued block, or an I/O error occurred.
            while (!insertQueue.isEmpty() && ioException == null) {
                ThreadUtils.wait(insertQueue);
            }
        }

        // Blocks still queued after an I/O error are dropped.
        insertQueue.clear();

        alive = false;
        while (inserter.isAlive()) {
            // Offers the sentinel repeatedly until the inserter exits, since it may be blocked in
            // take or may have stopped already.
            insertQueue.offer(EOF_MARK);
        }
        while (deleter.isAlive()) {
            // Polling frees room, so a deleter blocked in put can return, see alive false and
            // exit.
            deleteQueue.poll();
        }
    }

    /**
     * A block of processed samples; data may hold more samples per channel than nbSamples, which
     * counts the valid ones.
     */
    static class AudioBuffer {

        public float[][] data;

        public int nbSamples;

        public AudioBuffer(int nbChannels, int nbSamples) {
            this.nbSamples = nbSamples;
            this.data = new float[nbChannels][nbSamples];
        }
    }
}
