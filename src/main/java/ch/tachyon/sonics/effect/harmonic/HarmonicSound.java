package ch.tachyon.sonics.effect.harmonic;

/**
 * A sound made of peaks at whole multiples of one fundamental frequency.
 */
public class HarmonicSound {

    private final FrequencyPeak[] harmonics;

    /**
     * @param harmonics harmonics[k] is the peak found at k times the fundamental, or null where
     * none was found; harmonics[0] (0 Hz) is always null
     */
    public HarmonicSound(FrequencyPeak[] harmonics) {
        this.harmonics = harmonics;
    }

    /**
     * Returns the peaks indexed by harmonic number; missing harmonics and index 0 are null.
     */
    public FrequencyPeak[] getHarmonics() {
        return harmonics;
    }
}
