package ch.tachyon.sonics.effect.timbre.rollers;

/**
 * Single-sideband frequency shifter: moves every frequency of an analytic signal by the same
 * number of Hz, up for a positive shift and down for a negative one.
 */
public class DetuneEngine {

    private final float sampleRate;
    private final double[] oscCos;
    private final double[] oscSin;
    private double phase;
    private double increment;

    /**
     * @param bufferSize the longest buffer passed to process
     * @param phase starting phase of the shifting oscillator, in radians
     */
    public DetuneEngine(float sampleRate, int bufferSize, double phase) {
        this.sampleRate = sampleRate;
        this.oscCos = new double[bufferSize];
        this.oscSin = new double[bufferSize];
        this.phase = phase;
    }

    /**
     * Sets the shift in Hz.
     */
    public void setShift(double shift) {
        increment = 2 * Math.PI * shift / sampleRate;
    }

    /**
     * Writes Re[(real + i imag) exp(i phase)], the real signal shifted in frequency. output may be
     * one of the inputs.
     */
    public void process(float[] real, float[] imag, float[] output) {
        int length = real.length;
        for (int i = 0; i < length; i++) {
            oscCos[i] = Math.cos(phase);
            oscSin[i] = Math.sin(phase);
            phase += increment;
        }
        // Keeps the phase small so that it does not lose precision over long runs.
        phase %= 2 * Math.PI;
        for (int i = 0; i < length; i++) {
            output[i] = (float) (real[i] * oscCos[i] - imag[i] * oscSin[i]);
        }
    }
}
