package org.welrano.common.audio.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Capture on the sound device that ALSA_CONFIG_PATH gives (a null device without a sound card).
 */
public class AudioIOTest {

    /** Whether data[from, to) holds samples and the rest is left untouched. */
    private static boolean filledOnly(float[] data, int from, int to) {
        for (int i = 0; i < data.length; i++) {
            boolean sample = data[i] >= -1f && data[i] <= 1f;
            if (sample != (i >= from && i < to)) {
                return false;
            }
        }
        return true;
    }

    private static float[] unset(int length) {
        float[] result = new float[length];
        Arrays.fill(result, Float.NaN);
        return result;
    }

    @Test
    public void captureGivesTheFramesAskedFor() throws Exception {
        AudioIO io = AudioIO.instance();
        io.requestCapture(0, 2, 44100, 256, 4);
        try {
            float[][] target = { unset(300), unset(300) };
            io.record(target);
            assertTrue(filledOnly(target[0], 0, 256) && filledOnly(target[1], 0, 256));

            // playback joins with the same settings; capture goes on
            io.requestPlayBack(0, 2, 44100, 256, 4);
            assertTrue(io.isPlaying() && io.isRecording());
            io.play(new float[2][256]);
            float[] samples = unset(600);
            io.record(samples, 10, 512);
            assertTrue(filledOnly(samples, 10, 522));
            io.releasePlayBack();
        } finally {
            io.releaseCapture();
        }
        assertFalse(io.isRecording());
    }
}
