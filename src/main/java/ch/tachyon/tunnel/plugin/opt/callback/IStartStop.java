package ch.tachyon.tunnel.plugin.opt.callback;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Called before the first chunk of a stream is processed, and after the last one. Parameters do
 * not change between the two calls.
 */
public interface IStartStop {

    void startProcessing(IProcessingInfo info);

    void stopProcessing();
}
