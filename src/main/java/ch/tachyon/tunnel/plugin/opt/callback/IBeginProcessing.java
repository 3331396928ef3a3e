package ch.tachyon.tunnel.plugin.opt.callback;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Called after startProcessing (and after the serial sections are set up) and before the first
 * chunk, on the instance that processes; the place to reset processing state.
 */
public interface IBeginProcessing {

    void beginProcessing(IProcessingInfo info);
}
