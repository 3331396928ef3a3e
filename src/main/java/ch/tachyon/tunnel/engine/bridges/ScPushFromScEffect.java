package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.Rebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

/**
 * Implementation of {@link ISingleChanPushEffect} that wraps an {@link ISimpleEffect}.
 * 
 * This means that an interface is reduced to a much simpler one. Latency computations, rebuffering, rescheduling are
 * all automatically done by this class, so that the plugin is really simple to write.
 * 
 */

public class ScPushFromScEffect extends PluginToHostWrapper<ISimpleEffect> implements ISingleChanPushEffect,
        ISingleChanAudioSink {

    // null if no rebufferizer needed
    private Rebufferizer rebufferizer = null;

    /**
     * Sink of the current process() call. writeSamples() forwards to it, so it must be set before
     * the plugin is run.
     */
    private ISingleChanAudioSink curSink;

    // the maximum chunk size
    private int maxChunkSize;

    // latency
    private int headOutToSkip, tailInToPad;

    @Override
    public void init(IPlugin baseTarget, IPlugin processingTarget, IMtContext mtContext, Properties properties) {
        super.init(baseTarget, (ISimpleEffect) processingTarget, ISingleChanPushEffect.class, mtContext, properties);
    }

    public boolean canWriteFasterThanRead() {
        return false;
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        super.startProcessing(info);
        maxChunkSize = getActualMaxChunkLength(info);
        if (needsRebuffering()) {
            int chunkSize = getActualChunkLength();
            rebufferizer = new Rebufferizer(maxChunkSize, chunkSize);
        } else {
            rebufferizer = null;
        }
        // latency
        headOutToSkip = getFullLatency(IoDirection.OUTPUT);
        tailInToPad = getFullLatency(IoDirection.INPUT);
    }

    /**
     * Rebuffers if the base class requires it or if the plugin has any input or output latency.
     */
    @Override
    protected boolean needsRebuffering() {
        // Any input or output latency forces a rebufferizer, even when the base class needs none.
        if (super.needsRebuffering()) {
            return true;
        }
        if (super.getLatency(IoDirection.INPUT) > 0 || super.getLatency(IoDirection.OUTPUT) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Plugin latency plus the rebufferizer's own. For example, an output latency of 100 with a
     * rebufferizer latency of 256 gives 356 head samples to drop.
     */
    private int getFullLatency(IoDirection ioDirection) {
        if (rebufferizer == null) {
            return super.getLatency(ioDirection);
        } else {
            return super.getLatency(ioDirection) + rebufferizer.getLatency();
        }

    }

    public void process(float[] input, int length, ISingleChanAudioSink sink) {
        beginIfWorth();
        assert (isSane(input, true));
        if (length > maxChunkSize) {
            throw new IllegalArgumentException("Host error: the given length is greater than the maximum length"
                    + " specified by the IProcessingInfo object passed to startProcessing()");
        }
        input = super.wrapInput(input);
        curSink = sink;
        // An array longer than length marks the last chunk. The input latency is then flushed with
        // zeros.
        if (input.length != length) { // we received the last chunk
            // Example: with maxChunkSize 1024, length 300 and tailInToPad 900, one chunk of 1024
            // is sent (300 real, 724 zeros), leaving 176 for the loop. tailInToPad stays at 0
            // until startProcessing() sets it again.
            int amount = Math.min(maxChunkSize, length + tailInToPad);
            float[] temp = new float[amount];
            System.arraycopy(input, 0, temp, 0, Math.min(length, amount));
            process0(temp, amount);
            tailInToPad -= (amount - length);
            // now, we may still have some samples to send..
            while (tailInToPad > 0) {
                amount = Math.min(maxChunkSize, tailInToPad);
                temp = new float[amount];
                process0(temp, amount);
                tailInToPad -= amount;
            }
            return;
        }
        process0(input, length);
    }

    /**
     * Processes the first length samples of input and writes the result to the current sink.
     */
    private void process0(float[] input, int length) {
        if (rebufferizer != null) {
            float[] data;
            // The rebufferizer works on whole arrays, so data must hold exactly length samples.
            // retrieveVariable() then fills it with the same number of output samples.
            if (input.length == length) {
                data = input;
            } else {
                data = new float[length];
                System.arraycopy(input, 0, data, 0, length);
            }
            rebufferizer.submitVariable(data);
            float[] fixed = rebufferizer.retrieveFixed();
            while (fixed != null) {
                // The plugin works in place: the same array is handed back as the output.
                processingTarget.process(fixed);
                // hand the processed chunk back to the rebufferizer
                rebufferizer.submitFixed(fixed);
                fixed = rebufferizer.retrieveFixed();
            }
            rebufferizer.retrieveVariable(data);
            writeSamples(data);
        } else {
            // Zero the stale samples past length so the plugin sees silence, then write only the
            // first length results.
            if (length < input.length) {
                Arrays.fill(input, length, input.length, 0f);
            }
            processingTarget.process(input);
            if (length == input.length) {
                writeSamples(input);
            } else {
                float[] temp = new float[length];
                System.arraycopy(input, 0, temp, 0, length);
                writeSamples(temp);
            }
        }
        super.processed(length);
    }

    public void writeSamples(float[] samples) {
        assert (super.isSane(samples, false));
        // Drops the first headOutToSkip output samples across calls. With 300 to skip and
        // 256-sample chunks, the first chunk is dropped whole, the next loses 44 and 212 are
        // written.
        if (headOutToSkip >= samples.length) {
            headOutToSkip -= samples.length;
        } else if (headOutToSkip > 0) {
            float[] temp = new float[samples.length - headOutToSkip];
            System.arraycopy(samples, headOutToSkip, temp, 0, temp.length);
            curSink.writeSamples(temp);
            headOutToSkip = 0;
        } else {
            curSink.writeSamples(samples);
        }
    }

}
