/*
 * Adapts a push-style effect to the host's single-channel push interface. Each host chunk goes to
 * the effect, through a Rebufferizer when the base class needs fixed-length blocks, and the effect
 * returns output by calling this object's writeSamples(). That method drops the output-latency
 * head and forwards to the sink of the current process() call. A chunk shorter than its array is
 * the last one: it is followed by zero blocks covering the input latency and any buffered samples,
 * then a short or empty block marks the end. After that, process() rejects further calls until
 * startProcessing() runs again.
 */
package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.Rebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

/**
 * Implementation of {@link ISingleChanPushEffect} that wraps an {@link IPushEffect}.
 * 
 * It deals with a single channel. This explains the "Sc" prefix in the name.
 * 
 */
public class ScPushFromScPush extends PluginToHostWrapper<IPushEffect> implements ISingleChanPushEffect,
        ISingleChanAudioSink {

    /**
     * Set by each process() call and read by writeSamples() while the effect runs inside that
     * call.
     */
    private ISingleChanAudioSink curSink;
    // null if no rebufferizer needed
    private Rebufferizer rebufferizer = null;

    // number of samples which have already been buffered:
    private int queued;
    // latency
    private int headOutToSkip, tailInToPad;
    // the maximum chunk size (how many samples we can send/receive).
    private int maxInputLength;
    // used to track the end of stream (see process())
    private boolean lastChunkRecieved;

    @Override
    public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties) {
        super.init(baseTarget, (IPushEffect) processingTarget, ISingleChanPushEffect.class, mtContext, properties);
    }

    public boolean canWriteFasterThanRead() {
        return (processingTarget.canWriteFasterThanRead());
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        super.startProcessing(info);
        // latency
        headOutToSkip = super.getLatency(IoDirection.OUTPUT);
        tailInToPad = super.getLatency(IoDirection.INPUT);
        // The return value is ignored; the chunk lengths used below come from the base class.
        info.negociateFixedChunkLength(getActualChunkLength());
        maxInputLength = getActualMaxChunkLength(info);
        if (super.needsRebuffering()) {
            rebufferizer = new Rebufferizer(maxInputLength, getActualChunkLength());
        } else {
            rebufferizer = null;
        }
        queued = 0;
        lastChunkRecieved = false;
    }

    public void process(float[] input, int length, ISingleChanAudioSink sink) {
        beginIfWorth();
        assert (super.isSane(input, true));
        if (length > maxInputLength) {
            throw new IllegalArgumentException("Host error: the given length is greater than the maximum length"
                    + " specified by the IProcessingInfo object passed to startProcessing()");
        }
        // Set by the first short chunk and cleared only by startProcessing().
        if (lastChunkRecieved) {
            throw new IllegalArgumentException("process() was already invoked with a length less than the array"
                    + " length, meaning that it was the last block. No further call to process() shall be done."
                    + " Perhaps you mean to invoke stopProcessing() and startProcessing() to start a new"
                    + " audio chunk");
        }
        curSink = sink;
        // Saved because length shrinks in the padding loop, while the base class must be told the
        // host's count.
        final int inputLength = length;
        if (length != input.length) { // then, consider that it is the last chunk
            lastChunkRecieved = true;
            // Samples still to feed the effect: real input, input-latency padding and samples held
            // in the Rebufferizer. Example: 100 real, 64 padding and 200 queued give 364; with
            // 256-sample blocks the effect gets 256 then 108, and the 108 block marks the end.
            int remaining = length + tailInToPad + queued;
            boolean lastSent = false;
            while (remaining > 0) {
                // length counts real samples not yet sent; once it reaches 0, each pass resubmits
                // an all-zero array as padding.
                Arrays.fill(input, length, input.length, 0f);
                if (rebufferizer != null) {
                    rebufferizer.submitVariable(input);
                    float[] fixed = rebufferizer.retrieveFixed();
                    while (fixed != null && remaining > 0) {
                        fixed = super.wrapInput(fixed);
                        int amount = Math.min(remaining, fixed.length);
                        // lastSent records that a partial block, which ends the stream, has gone
                        // out.
                        if (amount < fixed.length) {
                            lastSent = true;
                        }
                        processingTarget.process(fixed, amount, this);
                        fixed = rebufferizer.retrieveFixed();
                        length = Math.max(0, length - amount);
                        remaining -= amount;
                    }
                } else {
                    input = super.wrapInput(input);
                    int amount = Math.min(remaining, input.length);
                    if (amount < input.length) {
                        lastSent = true;
                    }
                    processingTarget.process(input, amount, this);
                    length = Math.max(0, length - amount);
                    remaining -= amount;
                }
            }

            if (!lastSent) { // no partial block was sent yet: send an empty one to signal the end of the stream
                if (rebufferizer != null) {
                    float[] last = new float[rebufferizer.getTargetSize()];
                    processingTarget.process(last, 0, this);
                } else {
                    float[] last = new float[input.length];
                    processingTarget.process(last, 0, this);
                }
            }
            tailInToPad = 0;// just to flag that we've done the padding
        } else {
            if (rebufferizer != null) {
                rebufferizer.submitVariable(input);
                // queued rises by each submitted chunk and falls by each fixed block taken out, so
                // it tracks samples waiting inside the Rebufferizer.
                queued += length;
                float[] fixed = rebufferizer.retrieveFixed();
                while (fixed != null) {
                    queued -= fixed.length;
                    fixed = super.wrapInput(fixed);
                    processingTarget.process(fixed, fixed.length, this);
                    fixed = rebufferizer.retrieveFixed();
                }
            } else {
                input = super.wrapInput(input);
                processingTarget.process(input, length, this);
            }
        }
        // Reports the host's sample count, not the padding.
        super.processed(inputLength);
    }

    @Override
    public void stopProcessing() {
        super.stopProcessing();
        // Cleared here; the next process() sets it again.
        curSink = null;
    }

    public void writeSamples(float[] samples) {
        assert (super.isSane(samples, false));
        int amount = samples.length;
        // Example: with 300 samples left to skip, a 256-sample block is dropped whole and 44
        // remain for the next.
        if (headOutToSkip >= amount) {
            headOutToSkip -= amount;
        } else if (headOutToSkip > 0) {
            float[] head = new float[amount - headOutToSkip];
            System.arraycopy(samples, headOutToSkip, head, 0, head.length);
            curSink.writeSamples(head);
            headOutToSkip = 0;
        } else {
            curSink.writeSamples(samples);
        }
    }

}
