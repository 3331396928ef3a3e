package ch.tachyon.tunnel.plugin.opt.callback;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Called when the host loads the plugin, before its parameters are shown or set, and when it
 * drops it.
 */
public interface ILoadUnload {

    void load(IProcessingInfo info);

    void unload();
}
