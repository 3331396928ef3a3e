package ch.tachyon.tunnel.plugin;

/**
 * Multi-channel effect that processes samples in place: the output has the length of the input.
 */
public interface IMultiChanEffect extends IPlugin {

    /**
     * @param data per-channel samples, all of the same length, replaced by the processed samples
     */
    void process(float[][] data);
}
