package ch.tachyon.tunnel.host.effect;

/**
 * A multi-channel effect processing the samples in place.
 */
public interface ISimpleEffect extends IEffect {

    /** The number of samples by which the output lags the input. */
    int getLatency();

    /** Processes one chunk, one array per channel, in place. */
    void process(float[][] samples);
}
