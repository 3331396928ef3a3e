/*
 * Abstract base for the single-channel bridges: it holds the wrapped effect and forwards each
 * optional callback only when the effect implements the matching interface. When it doesn't, the
 * call does nothing or a default is returned: -1 for the fixed chunk length and 0 for the required
 * frames before. The same object can therefore declare every optional interface while the effect
 * implements any subset of them.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

/**
 * Base class for all single channel bridges around {@link ISimpleEffect}.
 * 
 */
public abstract class BridgeScSimpleBase implements ILoadUnload, IStartStop, IBeginProcessing,
        IHasSerialSections, ITimeLocal, IFixedChunkLength {
    /**
     * Set once in the constructor; the subclasses call process and duplicate on it directly.
     */
    protected final ISimpleEffect target;
    
    public BridgeScSimpleBase(ISimpleEffect target) {
        this.target = target;
    }

    /**
     * Always false; it is not forwarded to the target.
     */
    public boolean canWriteFasterThanRead() {
        return false;
    }
    
    /**
     * Loading and unloading are forwarded as a pair through ILoadUnload, so an effect implementing
     * it gets both calls.
     */
    public void load(IProcessingInfo info) {
        if (target instanceof ILoadUnload) {
            ((ILoadUnload)target).load(info);
        }
    }

    /**
     * Start and stop are forwarded as a pair through IStartStop.
     */
    public void startProcessing(IProcessingInfo info) {
        if (target instanceof IStartStop) {
            ((IStartStop)target).startProcessing(info);
        }
    }
    
    /**
     * -1 is returned when the effect declares no fixed chunk length.
     */
    public int getFixedChunkLength() {
        if (target instanceof IFixedChunkLength) {
            return ((IFixedChunkLength)target).getFixedChunkLength();
        }
        return -1;
    }

    /**
     * An effect that is not ITimeLocal is reported as needing no earlier frames.
     */
    public int getRequiredFramesBefore(IProcessingInfo info) {
        if (target instanceof ITimeLocal) {
            return ((ITimeLocal)target).getRequiredFramesBefore(info);
        }
        return 0;
    }

    /**
     * Serial sections are created and set only for an effect implementing IHasSerialSections;
     * otherwise both calls do nothing.
     */
    public void createSerialSections(ISerialSectionFactory factory) {
        if (target instanceof IHasSerialSections) {
            ((IHasSerialSections)target).createSerialSections(factory);
        }        
    }

    public void setSerialSections(ISerialSectionPool pool) {
        if (target instanceof IHasSerialSections) {
            ((IHasSerialSections)target).setSerialSections(pool);
        }        
    }

    /**
     * Forwarded only to an effect implementing IBeginProcessing; otherwise nothing happens.
     */
    public void beginProcessing(IProcessingInfo info) {
        if (target instanceof IBeginProcessing) {
            ((IBeginProcessing)target).beginProcessing(info);
        }        
    }
    
    /**
     * Mirrors startProcessing, so only an IStartStop effect is stopped.
     */
    public void stopProcessing() {
        if (target instanceof IStartStop) {
            ((IStartStop)target).stopProcessing();
        }
    }

    /**
     * Mirrors load, so only an ILoadUnload effect is unloaded.
     */
    public void unload() {
        if (target instanceof ILoadUnload) {
            ((ILoadUnload)target).unload();
        }
    }   
}
