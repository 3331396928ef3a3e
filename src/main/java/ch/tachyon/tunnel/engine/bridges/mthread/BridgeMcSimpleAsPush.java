/*
 * Adapts a multi-channel effect that works in place on whole arrays to the push style. The effect
 * transforms the caller's arrays, and the first length frames are then written to the sink.
 * duplicate wraps a prepared copy of the effect, and lifecycle callbacks come from
 * BridgeMcSimpleBase.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.engine.utils.PluginDuplicator;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.IDuplicatable;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;

/**
 * Automatically sets a {@link IMultiChanEffect} up to be used as a {@link IMultiChanPushEffect}.
 * 
 */
public class BridgeMcSimpleAsPush extends BridgeMcSimpleBase implements
        IMultiChanPushEffect, IDuplicatable, ILoadUnload, IStartStop, IBeginProcessing,
        IHasSerialSections, ITimeLocal {

    public BridgeMcSimpleAsPush(IMultiChanEffect target) {
        super(target);
    }

    /**
     * The effect always processes the whole arrays in place, even beyond length.
     */
    public void process(float[][] input, int length, IMultiChanAudioSink sink) {
        target.process(input);
        // Only the first channel's array length is compared; when it equals length the processed
        // arrays go to the sink uncopied.
        if (input[0].length == length) {
            sink.writeSamples(input);
        } else if (length > 0) {
            float[][] output = new float[input.length][length];
            for (int c = 0; c < input.length; c++) {
                System.arraycopy(input[c], 0, output[c], 0, length);
            }
            sink.writeSamples(output);
        }
    }
    
    /**
     * The copy is prepared by PluginDuplicator for the given info and wrapped in a new bridge of
     * this type.
     */
    public BridgeMcSimpleAsPush duplicate(IProcessingInfo info) {
        IMultiChanEffect targetClone = PluginDuplicator.prepareCopy(
                target, info);
        return new BridgeMcSimpleAsPush(targetClone);
    }
    
}
