package ch.tachyon.tunnel.host.effect;

/**
 * A single-channel effect processing the samples in place.
 */
public interface ISingleChanEffect extends IEffect {

    /** The number of samples by which the output lags the input. */
    int getLatency();

    /** Processes one chunk in place. */
    void process(float[] samples);
}
