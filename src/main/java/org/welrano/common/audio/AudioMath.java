package org.welrano.common.audio;

/**
 * Level conversions (decibels, linear amplitude, power) and power-of-two helpers for block sizes.
 * <p>
 * A level is a linear amplitude factor (0 dB = 1.0); a power level is its square.
 */
public class AudioMath {

    private static final double LN10 = Math.log(10.0);

    private AudioMath() {
    }

    /** Converts decibels to a linear amplitude factor: 20 dB gives 10. */
    public static double dbToLevel(double db) {
        return Math.exp(db * LN10 / 20.0);
    }

    /** Converts decibels to a power factor: 10 dB gives 10. */
    public static double dbToPowerLevel(double db) {
        return Math.exp(db * LN10 / 10.0);
    }

    /** Converts a linear amplitude factor to decibels. 0 gives negative infinity. */
    public static double levelToDb(double level) {
        return 20.0 * Math.log10(level);
    }

    /** Converts a power factor to decibels. 0 gives negative infinity. */
    public static double powerLevelToDb(double powerLevel) {
        return 10.0 * Math.log10(powerLevel);
    }

    /**
     * Converts a power factor to decibels, giving negative infinity (never NaN) for a power level
     * of 0 or less.
     */
    public static double powerLevelToDb0(double powerLevel) {
        if (powerLevel <= 0) {
            return Double.NEGATIVE_INFINITY;
        }
        return 10.0 * Math.log10(powerLevel);
    }

    /** Whether value is a power of two (1, 2, 4, ...). */
    public static boolean isPowerOfTwo(int value) {
        return value > 0 && (value & (value - 1)) == 0;
    }

    /** The smallest power of two that is at least value: 1000 gives 1024, 1 or less gives 1. */
    public static int getCeilingPowerOf2(int value) {
        if (value <= 1) {
            return 1;
        }
        return Integer.highestOneBit(value - 1) << 1;
    }

    /**
     * Base 2 logarithm, rounded down: 1024 gives 10, 1000 gives 9. Gives -1 for 0 or less.
     */
    public static int log2(int value) {
        if (value <= 0) {
            return -1;
        }
        return 31 - Integer.numberOfLeadingZeros(value);
    }

    /**
     * Rescales a power-of-two size given for baseSampleRate so that it keeps about the same
     * duration at sampleRate. The value is only multiplied or divided by 2, until the rate ratio
     * lies between 0.707 and 1.414 of the applied factor. For example 4096 at 44100 stays 4096 at
     * 48000, becomes 8192 at 96000 and 1024 at 11025.
     */
    public static int adjustPowerOf2(int value, double baseSampleRate, double sampleRate) {
        double ratio = sampleRate / baseSampleRate;
        double base = Math.sqrt(0.5);
        while (base > ratio) {
            base *= 0.5;
            value /= 2;
        }
        while (base * 2 < ratio) {
            base *= 2;
            value *= 2;
        }
        return value;
    }

    /**
     * The bin nearest to a frequency in a spectrum of an fftSize-point FFT, at least minBin and at
     * most fftSize / 2 + 1 (the number of bins, so a frequency above Nyquist gives an end bound).
     */
    public static int freq2bin(int fftSize, double frequency, double sampleRate, int minBin) {
        int bin = (int) Math.round(frequency * fftSize / sampleRate);
        return Math.max(minBin, Math.min(bin, fftSize / 2 + 1));
    }
}
