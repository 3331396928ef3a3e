package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.Rebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Properties;

/**
 * Wraps a real plugin for the host: single-channel push effect.
 * This object forwards requests to a real single-channel effect, taking care
 * of some implementation details.
 */
public class ScEffectFromScEffect extends PluginToHostWrapper<ISimpleEffect>
        implements ISingleChanEffect {
    /**
     * Null when the plugin accepts the host's chunk lengths as they come.
     */
    private Rebufferizer rebufferizer = null;

    public ScEffectFromScEffect() {}

    public void init(IPlugin baseTarget, IPlugin processingTarget,
            IMtContext mtContext, Properties properties) {
        super.init(baseTarget, (ISimpleEffect) processingTarget,
                ISingleChanEffect.class, mtContext, properties);
    }

    public void startProcessing(IProcessingInfo info) {
        super.startProcessing(info);
        if (super.needsRebuffering(false))
            this.rebufferizer = new Rebufferizer(super.getActualMaxChunkLength(info),
                    super.getActualChunkLength());
        else
            this.rebufferizer = null;
    }

    /**
     * Staging samples into fixed chunks adds the rebufferizer's own delay to the plugin's output
     * latency.
     */
    public int getLatency() {
        if (rebufferizer == null)
            return super.getLatency(IoDirection.OUTPUT);
        else
            return super.getLatency(IoDirection.OUTPUT) + rebufferizer.getLatency();
    }

    public void process(float[] samples0) {
        assert isSane(samples0, true);
        beginIfWorth();

        float[] samples = super.wrapInput(samples0);

        // The effect works in place. The variable block is cut into fixed chunks, each chunk is
        // processed and fed back, and retrieveVariable() refills samples with the same count,
        // delayed by the rebufferizer latency.
        if (rebufferizer != null) {
            rebufferizer.submitVariable(samples);
            float[] fixed = rebufferizer.retrieveFixed();
            while (fixed != null) {
                processingTarget.process(fixed);
                rebufferizer.submitFixed(fixed);
                fixed = rebufferizer.retrieveFixed();
            }
            rebufferizer.retrieveVariable(samples);
        } else {
            processingTarget.process(samples);
        }

        assert isSane(samples, false);
        super.unwrapInput(samples, samples0);
        super.processed(samples0.length);
    }

    public void stopProcessing() {
        super.stopProcessing();
        // Dropped so the next startProcessing() builds one sized for its new info.
        this.rebufferizer = null;
    }

}
