package ch.tachyon.sonics.effect.base.fourier.stretch;

/**
 * Settings shared by the time-stretch engines. Immutable.
 */
public class StretchOptions {

    /**
     * Only one frame out of skipFrames feeds the tonal and noise synthesizers; at least 1.
     */
    public final int skipFrames;

    /**
     * Gain of the incoherent bins that stay in the full path.
     */
    public final float noiseBoost;

    /**
     * Number of layers (resolutions) the signal is split into.
     */
    public final int nbLayers;

    /**
     * Whether the AM demodulation corrects the full signal rather than the modulation alone.
     */
    public final boolean fullCorrection;

    /**
     * Strength of the AM demodulation, 0 for none.
     */
    public final float demodulate;

    /**
     * Strength of the timbre correction, 0 for none.
     */
    public final float timbreCorrection;

    /**
     * Whether the last layer only receives the noise of the signal.
     */
    public final boolean noiseLayer;

    public StretchOptions(int skipFrames, float noiseBoost, int nbLayers, boolean fullCorrection,
            float demodulate, float timbreCorrection, boolean noiseLayer) {
        this.skipFrames = skipFrames;
        this.noiseBoost = noiseBoost;
        this.nbLayers = nbLayers;
        this.fullCorrection = fullCorrection;
        this.demodulate = demodulate;
        this.timbreCorrection = timbreCorrection;
        this.noiseLayer = noiseLayer;
    }
}
