/*
 * Adapts a multi-channel effect that works in place on whole arrays to the pull style. process
 * reads from the source into the caller's arrays, then lets the effect transform them, and
 * duplicate builds the same bridge around a prepared copy of the effect. Lifecycle and option
 * callbacks come from BridgeMcSimpleBase.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.engine.utils.PluginDuplicator;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.IDuplicatable;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;

/**
 * Automatically sets a {@link IMultiChanEffect} up to be used as a {@link IMultiChanPullEffect}.
 * 
 */
public class BridgeMcSimpleAsPull extends BridgeMcSimpleBase implements
        IMultiChanPullEffect, IDuplicatable, ILoadUnload, IStartStop, IBeginProcessing,
        IHasSerialSections, ITimeLocal {

    public BridgeMcSimpleAsPull(IMultiChanEffect target) {
        super(target);
    }

    /**
     * The effect runs only when the source returned at least one frame; a count of 0 or less is
     * returned unchanged and the data is left unprocessed. The effect is given the full arrays,
     * not just the frames that were read.
     */
    public int process(IMultiChanAudioSource source, float[][] data) {
        int amount = source.readSamples(data);
        if (amount > 0) {
            target.process(data);
        }
        return amount;
    }
    
    /**
     * The copy is prepared by PluginDuplicator for the given info and wrapped in a new bridge of
     * this type.
     */
    public BridgeMcSimpleAsPull duplicate(IProcessingInfo info) {
        IMultiChanEffect targetClone = PluginDuplicator.prepareCopy(
                target, info);
        return new BridgeMcSimpleAsPull(targetClone);
    }
}
