/*
 * Wraps a source so that every read comes back delayed. Samples are first read into output, and
 * each channel is then passed through its own DelayBuffer of the given length.
 */
package ch.tachyon.sonics.effect.pitchtime.bv;

import ch.tachyon.sonics.effect.utils.buffer.DelayBuffer;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;

import javax.sound.sampled.AudioFormat;

public class MultiChanDelayedSource implements IMultiChanAudioSource {

    private final IMultiChanAudioSource target;
    private final DelayBuffer[] buffers;
    
    public MultiChanDelayedSource(IMultiChanAudioSource target, int nbChans, int delay) {
        this.target = target;
        buffers = new DelayBuffer[nbChans];
        for (int chan = 0; chan < nbChans; chan++) {
            buffers[chan] = new DelayBuffer(delay);
        }
    }
    
    @Override
    public AudioFormat getAudioFormat() {
        return target.getAudioFormat();
    }

    @Override
    public int readSamples(float[][] output) {
        // The returned count is the wrapped source's own count, unaffected by the delay.
        int result = target.readSamples(output);
        
        // Loops over output's channels, so output may not have more channels than nbChans.
        for (int chan = 0; chan < output.length; chan++) {
            buffers[chan].pushArray(output[chan]);
        }
       
        return result;
    }
}
