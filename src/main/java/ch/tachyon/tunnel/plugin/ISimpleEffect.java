package ch.tachyon.tunnel.plugin;

/**
 * Single-channel effect that processes samples in place: the output has the length of the input.
 */
public interface ISimpleEffect extends IPlugin {

    /**
     * @param data samples of one channel, replaced by the processed samples
     */
    void process(float[] data);

    /**
     * @return true if the effect can produce more samples than it reads; the output of an
     *         in-place effect is as long as its input
     */
    default boolean canWriteFasterThanRead() {
        return false;
    }
}
