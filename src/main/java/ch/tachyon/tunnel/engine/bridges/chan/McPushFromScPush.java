/*
 * Splits each multi-channel block into per-channel blocks for one single-channel push effect per
 * channel, and gathers their outputs back into multi-channel blocks for the host sink. The
 * channels run one after another when pool is null, or as pool tasks with double-buffered copies
 * of the input otherwise. Each channel's output goes to its own CollectingSink, which queues a
 * copy and, under processLock, calls transmitNewlyAvailableFrames to emit every frame that all
 * channels have produced. Errors raised while emitting are kept in exRef and rethrown by a later
 * process call. startProcessing must run before process to allocate queues, tasks, sinks and
 * buffers, and stopProcessing waits for pending tasks before dropping them.
 */
package ch.tachyon.tunnel.engine.bridges.chan;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.engine.utils.concurrent.Task;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.utils.Monitor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Converts several single-channel audio push effect into a single multi-channel audio push
 * effect.
 * 
 */
public class McPushFromScPush extends McFromScBase<IPushEffect, ISingleChanPushEffect> implements
        IPushEffect {
    /**
     * One FIFO of copied output blocks per channel, read and written only while processLock is
     * held.
     */
    private List<Queue<float[]>> outputs;
    /**
     * Per channel, how many samples of the queue's head block have already been emitted; it goes
     * back to 0 when that head block is removed.
     */
    private int[] offsets;
    /**
     * Two sets of per-channel tasks indexed by curBuffer, so one set can be prepared while the set
     * for the previous block may still be running.
     */
    private ProcessOnChanTask[][] tasks;
    private CollectingSink[] sinks;
    /**
     * Volatile because process stores it, while sinks read it during emission, possibly on pool
     * threads.
     */
    private volatile IMultiChanAudioSink mcSink;
    private final Object processLock = new Monitor("McPushFromScPush#process");
    /**
     * Holds the first exception caught during emission until process takes it with getAndSet and
     * rethrows it.
     */
    private final AtomicReference<RuntimeException> exRef =
            new AtomicReference<RuntimeException>();
    /**
     * Arrays already consumed and sent, reused by writeSamples; a concurrent queue because it is
     * polled outside processLock.
     */
    private Queue<float[]> freePool;
    /**
     * Scratch slots reused for each emitted block: the per-channel output arrays, and the queue
     * heads removed during that block.
     */
    private transient float[][] nextBlock, dequeued;

    @Override
    public Class<? extends IEffect> getInterface() {
        return IPushEffect.class;
    }

    public boolean canWriteFasterThanRead() {
        return descTarget.canWriteFasterThanRead();
    }

    /**
     * Sink handed to one channel's target; its index picks the queue that receives the samples.
     */
    class CollectingSink implements ISingleChanAudioSink {
        private final int chan;

        public CollectingSink(int chan) {
            this.chan = chan;
        }

        public void writeSamples(float[] samples) {
            // Each channel may provide data at its own time.
            // - Push a copy of the samples in the channel's queue.
            // - Then calls transmitNewlyAvailableFrames(), that will consume
            // as much samples as it can from all queues, and send the relevant
            // data to the multi-channel sink.

            float[] copy = freePool.poll(); // from a prev. frame, to save GC
            // A pooled array is reused only if its length matches, so a 512-sample array from the
            // pool cannot hold a 256-sample write; then a new array is allocated and the pooled
            // one is dropped.
            if (copy == null || copy.length != samples.length)
                copy = new float[samples.length];
            // Copying means the queue never holds the caller's array, so later writes into that
            // array cannot change samples still queued.
            System.arraycopy(samples, 0, copy, 0, samples.length);

            // The lock serialises queue updates and emission across channels that may write from
            // different threads, so blocks reach mcSink one at a time and in order.
            synchronized (processLock) {
                Queue<float[]> queue = outputs.get(chan);
                queue.add(copy);
                try {
                    transmitNewlyAvailableFrames();
                } catch (RuntimeException ex) {
                    // The exception is not passed back to the channel's target; it is kept for
                    // process, and later exceptions are dropped while one is still pending.
                    exRef.compareAndSet(null, ex);
                }
            }
        }

    }

    /**
     * Must run with processLock held; it keeps emitting blocks until some channel has nothing
     * left, so frames are sent as soon as all channels have them.
     */
    void transmitNewlyAvailableFrames() {
        // Computes the amount of frames available to share with the host:
        int available;
        do {
            // available becomes the smallest number of unsent samples in any head block, or 0 if
            // any queue is empty. Example: head blocks of 512 and 256 samples at offset 0 give
            // 256; after that, channel 0 is at offset 256, channel 1's queue is empty, and the
            // loop ends.
            available = Integer.MAX_VALUE;
            for (int chan = 0; chan < nbChans; chan++) {
                Queue<float[]> chanQueue = outputs.get(chan);
                if (chanQueue.isEmpty()) {
                    available = 0;
                } else {
                    float[] current = chanQueue.peek();
                    available = Math.min(available, current.length - offsets[chan]);
                }
            }

            if (available > 0) {
                for (int chan = 0; chan < nbChans; chan++) {
                    Queue<float[]> chanQueue = outputs.get(chan);
                    float[] current = chanQueue.peek();
                    dequeued[chan] = null;
                    // The queued array is passed on uncopied only when it is sent whole; otherwise
                    // the unsent slice of length available is copied into a new array.
                    if (offsets[chan] == 0 && current.length == available) {
                        // Whole block: use the current output as is
                        nextBlock[chan] = current;
                    } else {
                        // Partial block
                        nextBlock[chan] = new float[available];
                        System.arraycopy(current, offsets[chan], nextBlock[chan], 0, available);
                    }
                    // Move past the emitted samples; a fully consumed head block is removed and
                    // its offset reset, so the next pass starts at that channel's next block.
                    offsets[chan] += available;
                    if (offsets[chan] >= current.length) {
                        assert offsets[chan] == current.length;
                        dequeued[chan] = chanQueue.remove();
                        offsets[chan] = 0;
                    }
                }
                // Send out the serialized burst of concurrently generated data:
                super.postProcessMidSide(nextBlock);
                // mcSink is called while processLock is held, so it is never called for two blocks
                // at once from this object.
                mcSink.writeSamples(nextBlock);
                for (int chan = 0; chan < nbChans; chan++) {
                    // Removed blocks go back to freePool unless they were handed to mcSink as is,
                    // so a later writeSamples never overwrites an array already passed to the
                    // sink.
                    if (dequeued[chan] != null && dequeued[chan] != nextBlock[chan])
                        freePool.add(dequeued[chan]);
                }
            }
        } while (available > 0);
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        // Base setup runs first; everything below is sized by nbChans.
        super.startProcessing(info);
        sinks = new CollectingSink[nbChans];
        // Row 0 and row 1 belong to the two work buffers of the double-buffering in process.
        tasks = new ProcessOnChanTask[2][nbChans];
        outputs = new ArrayList<Queue<float[]>>(nbChans);
        freePool = new ConcurrentLinkedQueue<float[]>();
        offsets = new int[nbChans];
        for (int chan = 0; chan < nbChans; chan++) {
            sinks[chan] = new CollectingSink(chan);
            tasks[0][chan] = new ProcessOnChanTask(chan);
            tasks[1][chan] = new ProcessOnChanTask(chan);
            outputs.add(new LinkedList<float[]>());
        }
        // Work buffers exist only for the pool case; their sizes are set lazily by process.
        if (pool != null) {
            work = new float[2][][];
        }
        nextBlock = new float[nbChans][];
        dequeued = new float[nbChans][];
    }

    /**
     * Runs one channel's target over an input array and sends its output to that channel's
     * CollectingSink.
     */
    class ProcessOnChanTask extends Task {
        private final int chan;
        private float[] input;
        private int length;

        public ProcessOnChanTask(int chan) {
            this.chan = chan;
        }

        /**
         * Keeps a reference to the work buffer, not a copy, so that buffer must not be refilled
         * until this task has finished.
         */
        void setup(float[] input, int length) {
            this.input = input;
            this.length = length;
        }

        @Override
        public void run() {
            targets.get(chan).process(input, length, sinks[chan]);
        }
    }

    /**
     * Two copies of the input indexed by curBuffer, so tasks read the copy while the caller can
     * refill its own input.
     */
    private transient float[][][] work;
    private transient int curBuffer = 0;
    /**
     * Latch of the most recently submitted task set, or null when no task is pending.
     */
    private transient CountDownLatch latch;

    public void process(float[][] input, int length, IMultiChanAudioSink mcSink) {
        if (input.length != nbChans)
            throw new IllegalArgumentException(
                    "Wrong number of channels. Found input.length = " + input.length
                            + ", excpected: " + nbChans);
        assert targets.size() == nbChans;

        // Sinks read this field when emitting, which may be after process returns, from pool
        // threads.
        this.mcSink = mcSink;
        // The base mid/side step runs before input is copied into work or passed to the channel
        // targets.
        super.preProcessMidSide(input);

        if (pool != null) {
            // Multi-thread case
            // Work buffers are switched with double-buffering; before
            // submitting a block, we wait for the tasks of the previous one.

            if (work[curBuffer] == null || work[curBuffer].length != input.length
                    || work[curBuffer][0].length != input[0].length) {
                work[curBuffer] = new float[input.length][input[0].length];
            }
            for (int chan = 0; chan < nbChans; chan++) {
                // The buffer being filled was last used two calls earlier, and those tasks were
                // awaited during the previous call, so no running task is reading it.
                System.arraycopy(input[chan], 0, work[curBuffer][chan], 0, length);
                tasks[curBuffer][chan].setup(work[curBuffer][chan], length);
            }
            // Waiting for the previous block's tasks keeps each channel's blocks in order and
            // leaves at most one block running.
            if (latch != null)
                await(latch);
            latch = pool.submit(tasks[curBuffer]);
            // A block shorter than the buffer capacity, such as 100 samples in 512-sample arrays,
            // is awaited before returning, so no task is left pending.
            if (length < input[0].length) {
                await(latch);
                latch = null;
            }
            // Alternates between 0 and 1 so the next block uses the other buffer and task set.
            curBuffer = 1 - curBuffer;
            // This can be an exception from an earlier block's tasks, since those may still have
            // been running when the previous call returned.
            RuntimeException ex = exRef.getAndSet(null);
            if (ex != null) {
                throw ex;
            }
        } else {
            // Single-threaded case
            for (int chan = 0; chan < nbChans; chan++) {
                // Each target writes into its sink during this call, so complete frames may
                // already be emitted before the next channel runs.
                targets.get(chan).process(input[chan], length, sinks[chan]);
            }
            RuntimeException ex = exRef.getAndSet(null);
            if (ex != null) {
                throw ex;
            }
        }
    }

    /**
     * Blocks until every task in the submitted set has finished; an interruption is rethrown
     * wrapped in a RuntimeException.
     */
    static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void stopProcessing() {
        // Pending tasks are awaited before base shutdown and before the fields they use are set to
        // null.
        if (latch != null)
            await(latch);
        super.stopProcessing();
        outputs = null;
        tasks = null;
        sinks = null;
        work = null;
        // Reset so the next startProcessing run begins on buffer 0 with no pending latch.
        curBuffer = 0;
        latch = null;
        freePool = null;
        nextBlock = null;
        dequeued = null;
    }

}
