/*
 * Adapts a multi-channel pull effect to its chunked base class. process hands the caller's source
 * and output to the inherited pull, and processChunk runs the given plugin on a chunk array with
 * the source. The constructor passes true to the base, as the other pull adapter does.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;

/**
 * Runs a multi-channel pull plug-in on several threads, which read the source ahead of the
 * caller.
 */
public class MtMcPull extends MtChunkBase<IMultiChanPullEffect> implements IMultiChanPullEffect {

    public MtMcPull(IMultiChanPullEffect target, MtContext mtContext) {
        super(target, true, mtContext);
    }

    public boolean canWriteFasterThanRead() {
        return getBaseTarget().canWriteFasterThanRead();
    }

    public int process(IMultiChanAudioSource source, float[][] output) {
        return pull(source, output);
    }

    @Override
    protected int processChunk(IMultiChanPullEffect plugin, float[][] data, int length,
            IMultiChanAudioSource source, IMultiChanAudioSink sink) {
        // The chunk count reported is the plugin's own return value, not length; length and sink
        // go unused here.
        return plugin.process(source, data);
    }
}
