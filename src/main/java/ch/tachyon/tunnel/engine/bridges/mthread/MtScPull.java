/*
 * Runs a single-channel pull effect through multi-channel chunk machinery by wrapping both ways.
 * process presents the mono source as a multi-channel source and the output as a one-row array
 * before calling pull. processChunk turns the multi-channel source back into a mono one and gives
 * the plugin row 0 of the chunk.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.plugin.IPullEffect;

import javax.sound.sampled.AudioFormat;

/**
 * Runs a single-channel pull plug-in on several threads, which read the source ahead of the
 * caller.
 */
public class MtScPull extends MtChunkBase<IPullEffect> implements IPullEffect {

    public MtScPull(IPullEffect target, MtContext mtContext) {
        super(target, true, mtContext);
    }

    public boolean canWriteFasterThanRead() {
        return getBaseTarget().canWriteFasterThanRead();
    }

    public int process(final ISingleChanAudioSource source, float[] output) {
        // The wrapper reads only into row 0 of the array it is given, so any further rows stay
        // untouched.
        return pull(new IMultiChanAudioSource() {
            public AudioFormat getAudioFormat() {
                return source.getAudioFormat();
            }

            public int readSamples(float[][] samples) {
                return source.readSamples(samples[0]);
            }
        }, new float[][] { output });
    }

    @Override
    protected int processChunk(IPullEffect plugin, float[][] data, int length, final IMultiChanAudioSource source,
            IMultiChanAudioSink sink) {
        // Each read wraps the plugin's buffer in a new one-row array holding the same reference,
        // so the multi-channel source fills the plugin's array directly without copying.
        return plugin.process(new ISingleChanAudioSource() {
            public AudioFormat getAudioFormat() {
                return source.getAudioFormat();
            }

            public int readSamples(float[] samples) {
                return source.readSamples(new float[][] { samples });
            }
        }, data[0]);
    }
}
