package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.McRebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISimpleEffect;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Properties;

/**
 * Bridge between the {@link IMultiChanEffect} and {@link ISimpleEffect} interfaces.
 * Input/output are done in place into a set of arrays at each process call. When
 * needed, the host chunks are rebuffered into fixed-size chunks for the plugin.
 */
public class McEffectFromMcEffect extends
    PluginToHostWrapper<IMultiChanEffect> implements ISimpleEffect
{
  /** Non-{@code null} only if there is buffering to be implemented. */
  private McRebufferizer rebufferizer = null;

  /**
   * Calls the super implementation, with the {@code processingTarget} cast to
   * {@link IMultiChanEffect}.
   */
  @Override
  public void init(IPlugin baseTarget,
                   IPlugin processingTarget,
                   IMtContext mtContext,
                   Properties properties)
  {
    super.init(baseTarget, (IMultiChanEffect) processingTarget, ISimpleEffect.class,
               mtContext, properties);
  }

  /**
   * Calls the super implementation, and configures the chunk rebuffering if needed,
   * using the actual maximum chunk length and the actual chunk length.
   */
  @Override
  public void startProcessing(IProcessingInfo processingInfo)
  {
    super.startProcessing(processingInfo);
    // Rebuilt on every start from this run's channel count and lengths. When null, the plugin gets
    // the host chunks directly.
    if (super.needsRebuffering(false))
    {
      rebufferizer = new McRebufferizer(processingInfo.getNumberOfChannels(),
                                        getActualMaxChunkLength(processingInfo),
                                        getActualChunkLength());
    }
    else
    {
      rebufferizer = null;
    }
  }

  /**
   * Returns the latency using {@link IoDirection#OUTPUT}, also taking into account the
   * internal latency added by this wrapper for rebuffering.
   */
  public int getLatency()
  {
    if (rebufferizer == null)
    {
      return super.getLatency(IoDirection.OUTPUT);
    }
    else
    {
      // Rebuffering delays output by the rebufferizer's own latency on top of the plugin's.
      return super.getLatency(IoDirection.OUTPUT) + rebufferizer.getLatency();
    }
  }

  /** Transforms the input arrays using the {@link IMultiChanEffect} plugin. */
  public void process(float[][] samples)
  {
    beginIfWorth();

    if (rebufferizer != null)
    {
      // Feed the plugin with fixed-size chunks
      rebufferizer.submitVariable(samples);
      // Each complete fixed chunk is processed in place and handed back, and leftover samples wait
      // for the next call. retrieveVariable then refills samples with processed data of the same
      // length.
      float[][] chunk = rebufferizer.retrieveFixed();
      while (chunk != null)
      {
        processingTarget.process(chunk);
        rebufferizer.submitFixed(chunk);
        chunk = rebufferizer.retrieveFixed();
      }
      rebufferizer.retrieveVariable(samples);
    }
    else
    {
      processingTarget.process(samples);
    }

    // Reports the host chunk length. samples must have at least one channel.
    super.processed(samples[0].length);
  }

  /**
   * Calls the super method, and sets the {@code rebufferizer} to {@code null}.
   */
  @Override
  public void stopProcessing()
  {
    super.stopProcessing();
    // Dropped so that a later start builds one for its own settings.
    rebufferizer = null;
  }
}
