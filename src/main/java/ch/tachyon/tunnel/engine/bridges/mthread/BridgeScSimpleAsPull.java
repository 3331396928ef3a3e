/*
 * Adapts a single-channel effect that works in place on a whole array to the pull style. process
 * reads from the source into the caller's array, then lets the effect transform it, and duplicate
 * builds the same bridge around a prepared copy of the effect. Lifecycle callbacks come from
 * BridgeScSimpleBase.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.engine.utils.PluginDuplicator;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPullEffect;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.IDuplicatable;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;

/**
 * Automatically sets a {@link ISimpleEffect} up to be used as an {@link IPullEffect}.
 * 
 */
public class BridgeScSimpleAsPull extends BridgeScSimpleBase
        implements IPullEffect, IDuplicatable, ILoadUnload, IStartStop, IBeginProcessing,
        IHasSerialSections, ITimeLocal {

    public BridgeScSimpleAsPull(ISimpleEffect target) {
        super(target);
    }

    /**
     * The effect runs only when the source returned at least one sample; a count of 0 or less is
     * returned unchanged and data is left unprocessed. The effect sees the full array, not just
     * the samples that were read.
     */
    public int process(ISingleChanAudioSource source, float[] data) {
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
    public BridgeScSimpleAsPull duplicate(IProcessingInfo info) {
        ISimpleEffect targetClone = PluginDuplicator.prepareCopy(
                target, info);
        return new BridgeScSimpleAsPull(targetClone);
    }
}
