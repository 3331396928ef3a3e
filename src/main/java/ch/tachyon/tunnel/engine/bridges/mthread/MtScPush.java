/*
 * Runs a single-channel push effect through multi-channel chunk machinery. process wraps the input
 * as a one-row array and gives push a sink lambda that forwards row 0 to the mono sink.
 * processChunk gives the plugin row 0 of the chunk and turns each mono write back into a one-row
 * array.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.plugin.IPushEffect;

/**
 * Runs a single-channel push plug-in on several threads.
 */
public class MtScPush extends MtChunkBase<IPushEffect> implements IPushEffect {

    public MtScPush(IPushEffect target, MtContext mtContext) {
        super(target, false, mtContext);
    }

    public boolean canWriteFasterThanRead() {
        return getBaseTarget().canWriteFasterThanRead();
    }

    public void process(float[] input, int length, final ISingleChanAudioSink sink) {
        // The lambda passes on only row 0 of each write.
        push(new float[][] { input }, length, samples -> sink.writeSamples(samples[0]));
    }

    @Override
    protected int processChunk(IPushEffect plugin, float[][] data, int length, IMultiChanAudioSource source,
            final IMultiChanAudioSink sink) {
        plugin.process(data[0], length, samples -> sink.writeSamples(new float[][] { samples }));
        // The plugin returns nothing, so the full chunk length is reported.
        return length;
    }
}
