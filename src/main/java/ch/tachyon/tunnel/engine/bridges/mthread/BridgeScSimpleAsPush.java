/*
 * Adapts a single-channel effect that works in place on a whole array to the push style. The
 * effect transforms the caller's array, and the first length samples are then written to the sink.
 * duplicate wraps a prepared copy of the effect, and lifecycle callbacks come from
 * BridgeScSimpleBase.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.engine.utils.PluginDuplicator;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.IDuplicatable;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;

/**
 * Automatically sets a {@link ISimpleEffect} up to be used as an {@link IPushEffect}.
 * 
 */
public class BridgeScSimpleAsPush extends BridgeScSimpleBase
        implements IPushEffect, IDuplicatable, ILoadUnload, IStartStop, IBeginProcessing,
        IHasSerialSections, ITimeLocal {

    public BridgeScSimpleAsPush(ISimpleEffect target) {
        super(target);
    }

    /**
     * The effect always processes the whole array in place, even beyond length.
     */
    public void process(float[] input, int length, ISingleChanAudioSink sink) {
        target.process(input);
        // When the array is exactly length long it goes to the sink uncopied.
        if (input.length == length) {
            sink.writeSamples(input);
        } else if (length > 0) {
            float[] output = new float[length];
            System.arraycopy(input, 0, output, 0, length);
            sink.writeSamples(output);
        }
    }
    
    /**
     * The copy is prepared by PluginDuplicator for the given info and wrapped in a new bridge of
     * this type.
     */
    public BridgeScSimpleAsPush duplicate(IProcessingInfo info) {
        ISimpleEffect targetClone = PluginDuplicator.prepareCopy(
                target, info);
        return new BridgeScSimpleAsPush(targetClone);
    }
}
