/*
 * Checks the AudioMath helpers with known values: decibel conversions for amplitude (20 dB per
 * factor 10) and power (10 dB per factor 10), power-of-two rounding and logarithms, rescaling a
 * block size to another sample rate, and mapping a frequency to an FFT bin.
 */
package org.welrano.common.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AudioMathTest {

    @Test
    public void decibelConversions() {
        assertEquals(10.0, AudioMath.dbToLevel(20), 1e-9);
        // -6.0206 dB is 20 * log10(0.5), so the level must be 0.5.
        assertEquals(0.5, AudioMath.dbToLevel(-6.0206), 1e-5);
        assertEquals(10.0, AudioMath.dbToPowerLevel(10), 1e-9);
        assertEquals(20.0, AudioMath.levelToDb(10), 1e-9);
        assertEquals(-10.0, AudioMath.powerLevelToDb(0.1), 1e-9);
        assertEquals(-10.0, AudioMath.powerLevelToDb0(0.1), 1e-9);
        assertEquals(7.5, AudioMath.levelToDb(AudioMath.dbToLevel(7.5)), 1e-9);
        // log10(0) is negative infinity, and both power variants must pass it through.
        assertEquals(Double.NEGATIVE_INFINITY, AudioMath.powerLevelToDb(0), 0);
        assertEquals(Double.NEGATIVE_INFINITY, AudioMath.powerLevelToDb0(0), 0);
    }

    @Test
    public void powerOfTwoHelpers() {
        assertEquals(1024, AudioMath.getCeilingPowerOf2(1000));
        // An exact power of two is kept, not doubled.
        assertEquals(1024, AudioMath.getCeilingPowerOf2(1024));
        assertEquals(2048, AudioMath.getCeilingPowerOf2(1025));
        assertEquals(1, AudioMath.getCeilingPowerOf2(1));
        assertTrue(AudioMath.isPowerOfTwo(4096));
        assertFalse(AudioMath.isPowerOfTwo(3000));
        assertFalse(AudioMath.isPowerOfTwo(0));
        assertEquals(10, AudioMath.log2(1024));
        assertEquals(0, AudioMath.log2(1));
        // log2 of 0 returns -1 instead of failing.
        assertEquals(-1, AudioMath.log2(0));
        // sizes given for 44100 Hz keep about the same duration
        assertEquals(4096, AudioMath.adjustPowerOf2(4096, 44100, 48000));
        assertEquals(8192, AudioMath.adjustPowerOf2(4096, 44100, 96000));
        assertEquals(2048, AudioMath.adjustPowerOf2(4096, 44100, 22050));
        // 1024 * 8000 / 44100 is about 185.8, nearer 128 than 256 in linear terms, but its log2 of
        // 7.54 rounds to 8, giving 256.
        assertEquals(256, AudioMath.adjustPowerOf2(1024, 44100, 8000));
    }

    @Test
    public void frequencyToBin() {
        assertEquals(93, AudioMath.freq2bin(4096, 1000, 44100, 0)); // 92.88
        assertEquals(512, AudioMath.freq2bin(1024, 22050, 44100, 0));
        // above Nyquist: the number of bins
        assertEquals(513, AudioMath.freq2bin(1024, 30000, 44100, 0));
        // With a last argument of 3, frequency 0 maps to bin 3, not 0.
        assertEquals(3, AudioMath.freq2bin(1024, 0, 44100, 3));
    }
}
