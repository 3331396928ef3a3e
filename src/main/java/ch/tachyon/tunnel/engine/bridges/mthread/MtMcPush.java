/*
 * Adapts a multi-channel push effect to its chunked base class. process passes the input, its
 * length and the sink to the inherited push, and processChunk feeds one chunk to the given plugin,
 * which writes its output to the sink. The constructor passes false to the base, as the other push
 * adapter does.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;

/**
 * Runs a multi-channel push plug-in on several threads.
 */
public class MtMcPush extends MtChunkBase<IMultiChanPushEffect> implements IMultiChanPushEffect {

    public MtMcPush(IMultiChanPushEffect target, MtContext mtContext) {
        super(target, false, mtContext);
    }

    public boolean canWriteFasterThanRead() {
        return getBaseTarget().canWriteFasterThanRead();
    }

    public void process(float[][] input, int length, IMultiChanAudioSink sink) {
        push(input, length, sink);
    }

    @Override
    protected int processChunk(IMultiChanPushEffect plugin, float[][] data, int length,
            IMultiChanAudioSource source, IMultiChanAudioSink sink) {
        plugin.process(data, length, sink);
        // A push effect returns nothing, so the whole chunk length is reported.
        return length;
    }
}
