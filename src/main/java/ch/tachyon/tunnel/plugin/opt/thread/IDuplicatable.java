package ch.tachyon.tunnel.plugin.opt.thread;

import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Implemented by a plugin that makes the copies that process in other threads itself.
 */
public interface IDuplicatable {

    /**
     * @return a copy with the same parameters, ready to process the stream described by info
     */
    IPlugin duplicate(IProcessingInfo info);
}
