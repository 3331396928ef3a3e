/*
 * Adapts a pull-style effect to a push interface by running the effect on its own pusher thread.
 * The host's process() copies samples into a bounded FloatQueue, and run() drives the effect,
 * which pulls them through the inner AudioSource and hands output to writeSamples(), where the
 * output-latency head is dropped. Both threads share the queue, the pushed and polled counters and
 * the pusher field under one lock, blocking with wait and waking each other with notify. A chunk
 * shorter than its array, or stopProcessing(), zero-pads the queue until the pusher thread ends.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.FloatQueue;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.ProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IPullEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.utils.Monitor;

import java.util.Properties;

import javax.sound.sampled.AudioFormat;

/**
 * Implementation of {@link ISingleChanPushEffect} that wraps an {@link IPullEffect}.
 * 
 */
public class ScPushFromScPull extends PluginToHostWrapper<IPullEffect> implements ISingleChanPushEffect, Runnable {

    private final ISingleChanAudioSource source = new AudioSource();

    /**
     * Guards all state shared by the host and pusher threads; both sides wait on it and notify it.
     */
    private final Object lock = new Monitor("ScPushFromScPull");

    // buffer stuff
    private int maxInputLength, outputLength, queueCapacity;
    // latency
    private int headOutToSkip, tailInToPad;
    // threading stuff
    private long nbPushed, nbPolled;
    /**
     * Created by the first process() of a run and dropped at start and stop.
     */
    private FloatQueue queue;
    /**
     * Sink from the latest process() call; the pusher thread writes there.
     */
    private ISingleChanAudioSink sink;
    /**
     * The running pusher thread, or null; clearing it tells run() to stop waiting and tells
     * finishProcessing() the thread has ended.
     */
    private Thread pusher;

    @Override
    public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties) {
        super.init(baseTarget, (IPullEffect) processingTarget, ISingleChanPushEffect.class, mtContext, properties);
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        super.startProcessing(info);
        queue = null;
        sink = null;
        nbPushed = nbPolled = 0;
        outputLength = getPreferredChunkLength();
        maxInputLength = info.getMaxChunkLength(outputLength);
        // A negative preferred length is negotiated with the host, with 8192 as the fallback if it
        // stays negative.
        if (outputLength < 0) {
            outputLength = info.negociateFixedChunkLength(outputLength);
        }
        if (outputLength < 0) {
            outputLength = 8192;
        }
        // Room for one largest host chunk plus one output buffer, e.g. 4096 + 8192 = 12288.
        queueCapacity = maxInputLength + outputLength; // let space for output
        // latency
        headOutToSkip = super.getLatency(IoDirection.OUTPUT);
        tailInToPad = super.getLatency(IoDirection.INPUT);
        // Started here, so process() needs startProcessing() first; run() blocks until samples
        // arrive.
        pusher = new Thread(this);
        pusher.setName(getName() + "-Pusher");
        pusher.start();
    }

    public boolean canWriteFasterThanRead() {
        return processingTarget.canWriteFasterThanRead();
    }

    public void process(float[] samples, int length, ISingleChanAudioSink sink) {
        beginIfWorth();
        if (length > maxInputLength) {
            throw new IllegalArgumentException("Host error: the given length is greater than the maximum length"
                    + " specified by the IProcessingInfo object passed to startProcessing()");
        }
        assert (super.isSane(samples, true));
        // push the content into the queue
        synchronized (lock) {
            if (queue == null) {
                queue = new FloatQueue(queueCapacity);
            }
            // Blocks the host until the pusher has polled enough to fit this chunk.
            while (queue.getSize() + length > queueCapacity) {
                waitLock();
            }
            queue.pushArray(samples, length);
            this.sink = sink;
            nbPushed += length;
            lock.notify();
        }
        // A chunk shorter than its array ends the stream.
        if (length < samples.length) { // finishing
            finishProcessing(sink);
        }
    }

    private void finishProcessing(ISingleChanAudioSink sink) {
        float[] zero = new float[Math.min(maxInputLength, outputLength)];
        synchronized (lock) {
            // Nothing to flush: clearing pusher lets a run() still waiting for samples return.
            if (queue == null || nbPushed + tailInToPad == 0) {
                // Nothing was ever pushed: release the pusher thread still waiting for data.
                pusher = null;
                lock.notify();
                return;
            }
            while (pusher != null) {
                if (queue.getSize() + zero.length > queueCapacity) {
                    waitLock();
                } else {
                    break;
                }
            }
            if (pusher == null) {
                return;
            }
            queue.pushArray(zero);
            // Only padding that covers the input latency counts in nbPushed, so readSamples() can
            // cut the later zeros from its returned count.
            if (tailInToPad > 0) {
                int padAmount = Math.min(zero.length, tailInToPad);
                nbPushed += padAmount;
                tailInToPad -= padAmount;
            }
            lock.notify();
            // Keeps feeding zero blocks until run() clears pusher, which happens once the effect
            // returns a short buffer.
            while (pusher != null) {
                if (queue.getSize() + zero.length > queueCapacity) {
                    waitLock();
                } else {
                    queue.pushArray(zero);
                    if (tailInToPad > 0) {
                        int padAmount = Math.min(zero.length, tailInToPad);
                        nbPushed += padAmount;
                        tailInToPad -= padAmount;
                    }
                    lock.notify();
                }
            }
        }
    }

    @Override
    public void stopProcessing() {
        // Flushes and waits for the pusher thread before the base class stops, then clears state
        // for a fresh run.
        finishProcessing(new ISingleChanAudioSink() {
            public void writeSamples(float[] samples) {}
        });
        super.stopProcessing();
        queue = null;
        sink = null;
        pusher = null;
    }

    // Runnable Methods
    public void run() {
        // wait for some data to be thrown by input
        synchronized (lock) {
            // If pusher was cleared or replaced before data came, this thread exits without
            // calling the effect.
            while (nbPushed == 0 && pusher == Thread.currentThread()) {
                waitLock();
            }
            if (pusher != Thread.currentThread()) {
                return;
            }
        }

        float[] buffer = new float[outputLength];
        int count;
        do {
            // A count below the buffer length ends the loop and the thread.
            count = processingTarget.process(source, buffer);
            if (count == buffer.length) {
                writeSamples(sink, buffer);
            } else if (count > 0) {
                float[] temp = new float[count];
                System.arraycopy(buffer, 0, temp, 0, count);
                writeSamples(sink, temp);
            }
        } while (count >= buffer.length);

        // Releases finishProcessing() from its padding loop.
        synchronized (lock) {
            pusher = null;
            lock.notify();
        }
    }

    /**
     * Writes the samples to the sink, skipping the head that corresponds to the output latency.
     */
    public void writeSamples(ISingleChanAudioSink sink, float[] samples) {
        assert (super.isSane(samples, false));
        int amount = samples.length;
        // Example: 100 samples left to skip and a 256-sample buffer write the last 156 and clear
        // the counter.
        if (headOutToSkip >= amount) {
            headOutToSkip -= amount;
        } else if (headOutToSkip > 0) {
            float[] head = new float[amount - headOutToSkip];
            System.arraycopy(samples, headOutToSkip, head, 0, head.length);
            sink.writeSamples(head);
            headOutToSkip = 0;
        } else {
            sink.writeSamples(samples);
        }
    }

    class AudioSource implements ISingleChanAudioSource {
        public int readSamples(float[] target) {
            synchronized (lock) {
                int offset = 0;
                int remaining = target.length;
                while (remaining > 0) {
                    // Pieces never exceed maxInputLength, which fits within the queue capacity, so
                    // each wait can be met.
                    int amount = Math.min(maxInputLength, remaining);
                    while (queue.getSize() < amount) {
                        waitLock();
                    }
                    queue.popArray(target, offset, amount);
                    nbPolled += amount;
                    lock.notify();
                    remaining -= amount;
                    offset += amount;
                }
                int result = target.length;
                // Polled samples beyond nbPushed are surplus padding. Example: nbPushed 1000 and
                // nbPolled 1200 after a 512-sample read return 312.
                if (nbPolled > nbPushed) {
                    // we can cut the tail when we reach this case
                    result = Math.max(0, result - (int) (nbPolled - nbPushed));
                }
                ScPushFromScPull.super.processed(result);
                return result;
            }
        }

        public AudioFormat getAudioFormat() {
            return ProcessingInfo.toAudioFormat(ScPushFromScPull.super.getHostInfo());
        }
    }

    /**
     * An interrupt is printed and ignored; every caller re-checks its condition in a loop.
     */
    void waitLock() {
        try {
            lock.wait();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

}
