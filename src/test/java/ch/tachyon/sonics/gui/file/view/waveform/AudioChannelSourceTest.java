/*
 * Builds a one-channel file of 50 samples at 0.5 and points a waveform source at it, starting 10
 * samples before the file's start. It then reads 100 samples into a buffer prefilled with 9s.
 * Expected: 10 zeros, the 50 values, then 40 zeros, with 60 reported as read.
 */
package ch.tachyon.sonics.gui.file.view.waveform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ch.tachyon.sonics.data.audio.AudioFile;

import java.util.Arrays;

import org.junit.Test;

public class AudioChannelSourceTest {

    /** Silence before sample 0, the channel, then silence past its end, with no stale samples. */
    @Test
    public void padsBothEndsWithSilence() throws Exception {
        AudioFile file = new AudioFile();
        file.getData().addChannel(0);
        float[][] data = new float[1][50];
        Arrays.fill(data[0], 0.5f);
        // Writes the 50 frames at position 0. The commit that follows comes before the channel is
        // fetched for the source.
        file.getData().write(null, 0, data, 50);
        file.getData().commit();
        AudioChannelSource source = new AudioChannelSource();
        source.setChannel(file.getData().getChannel(0, true));
        source.setStartPos(-10);
        // reset comes after setStartPos so that reading begins at -10.
        source.reset();

        float[] target = new float[100];
        // Prefilling with 9 makes any slot the source leaves unwritten fail the array comparison.
        Arrays.fill(target, 9f);
        float[] expected = new float[100];
        Arrays.fill(expected, 10, 60, 0.5f);
        // 60 counts the 10 lead-in zeros plus the 50 samples. The 40 trailing zeros are written
        // but not counted.
        assertEquals(60, source.getSamples(target, 0, 100));
        assertArrayEquals(expected, target, 0f);
    }
}
