package ch.tachyon.sonics.effect.harmonic;

/**
 * A spectral peak located to a sub-bin precision.
 */
public class FrequencyPeak {

    private final double frequency;

    /**
     * @param frequency normalized frequency, in cycles per sample (0.5 is the Nyquist frequency)
     */
    public FrequencyPeak(double frequency) {
        this.frequency = frequency;
    }

    /**
     * Returns the normalized frequency, in cycles per sample.
     */
    public double getFrequency() {
        return frequency;
    }
}
