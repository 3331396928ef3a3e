/*
 * Feeds a two-channel stereo tone through StreamProcessor into a time-stretch vocoder obtained as
 * a pull effect. The anonymous source hands out the tone in whatever chunk size it is asked for,
 * until the frames run out. The output is checked for the doubled length and for each channel
 * keeping its own tone.
 */
package ch.tachyon.tunnel.host;

import static org.junit.Assert.assertEquals;

import ch.tachyon.sonics.effect.EffectRunner;
import ch.tachyon.sonics.effect.pitchtime.TimeStretchVocoder;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.host.effect.IPullEffect;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

public class StreamProcessorTest {

    /** A multi-channel pull plug-in, which the toolbox cannot run, stretches a stereo stream. */
    @Test
    public void streamGoesThroughAMultiChannelPullPlugin() {
        final int frames = 44100;
        final AudioFormat format = new AudioFormat(EffectRunner.RATE, 16, 2, true, false);
        final float[][] tone = { EffectRunner.sine(220, 0.5, frames), EffectRunner.sine(330, 0.5, frames) };
        IMultiChanAudioSource source = new IMultiChanAudioSource() {
            private int position;

            public AudioFormat getAudioFormat() {
                return format;
            }

            public int readSamples(float[][] output) {
                // Count is capped by the frames left, so the source returns 0 once the tone is
                // used up.
                int count = Math.min(output[0].length, frames - position);
                for (int c = 0; c < 2; c++) {
                    System.arraycopy(tone[c], position, output[c], 0, count);
                }
                position += count;
                return count;
            }
        };
        StreamProcessor processor = new StreamProcessor(format, frames);
        IPullEffect vocoder = processor.getPlugin(TimeStretchVocoder.class);
        // A ratio of 2 should double the length: 44100 input frames give about 88200 output
        // frames.
        vocoder.setParameterValue("ratio", 2.0);
        // Room for three times the input leaves space beyond the expected doubled length.
        float[][] output = new float[2][3 * frames];
        int length = processor.filter(source, vocoder).readSamples(output);

        // A margin of 1000 frames absorbs the vocoder's block edges.
        assertEquals(2 * frames, length, 1000);
        assertEquals(processor.getOutputLength(), length, 1000);
        assertEquals(0.5, EffectRunner.level(output[0], frames / 2, frames, 220), 0.05);
        assertEquals(0.5, EffectRunner.level(output[1], frames / 2, frames, 330), 0.05);
        // 330 Hz is the other channel's tone, so a level near 0 here shows the channels stay
        // apart.
        assertEquals(0, EffectRunner.level(output[0], frames / 2, frames, 330), 0.05);
    }
}
