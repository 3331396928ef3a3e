package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.McRebufferizer;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

import javax.sound.sampled.AudioFormat;

/**
 * Bridge between the {@link IPullEffect} and {@link IMultiChanEffect} interfaces.
 * Samples are read from the source given to the process method, then transformed in
 * place by the plugin. When needed, the chunks are rebuffered into fixed-size chunks
 * for the plugin, and the latency is compensated by skipping output at the beginning of
 * the stream and padding input with silence at its end.
 */
public class McPullFromMcEffect extends PluginToHostWrapper<IMultiChanEffect>
      implements IPullEffect, IMultiChanAudioSource
{
  /** Non-{@code null} only if there is buffering to be implemented. */
  private McRebufferizer rebufferizer;

  /** Current source passed in the process method. */
  private IMultiChanAudioSource curSource;

  /** Maximum size for the output array len in process(). */
  private int maxChunkSize;

  /** Output samples still to skip at the beginning of the stream. */
  private int headOutToSkip;

  /** Counter for the end of the stream. */
  private int tailInToPad;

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
    super.init(baseTarget, (IMultiChanEffect) processingTarget, IPullEffect.class,
               mtContext, properties);
  }

  public boolean canWriteFasterThanRead()
  {
    return false;
  }

  /**
   * Calls the super implementation, configures the chunk rebuffering if needed, and
   * initializes the latency compensation counters.
   */
  @Override
  public void startProcessing(IProcessingInfo processingInfo)
  {
    super.startProcessing(processingInfo);
    if (needsRebuffering())
    {
      maxChunkSize = getActualMaxChunkLength(processingInfo);
      rebufferizer = new McRebufferizer(processingInfo.getNumberOfChannels(),
                                        maxChunkSize, getActualChunkLength());
    }
    else
    {
      rebufferizer = null;
    }

    // Must come after the rebufferizer setup, since getFullLatency adds the rebufferizer's latency
    // when one exists.
    headOutToSkip = getFullLatency(IoDirection.OUTPUT);
    tailInToPad = getFullLatency(IoDirection.INPUT);
  }

  /** Also requires rebuffering when the plugin has some latency. */
  @Override
  protected boolean needsRebuffering()
  {
    if (super.needsRebuffering())
    {
      return true;
    }
    // Latency forces rebuffering. headOutToSkip is positive only when this returns true, so the
    // skip loop in process always has maxChunkSize set.
    if (super.getLatency(IoDirection.INPUT) <= 0
        && super.getLatency(IoDirection.OUTPUT) <= 0)
    {
      return false;
    }
    return true;
  }

  /**
   * Returns the latency for the given direction, also taking into account the internal
   * latency added by this wrapper for rebuffering.
   */
  private int getFullLatency(IoDirection ioDirection)
  {
    if (rebufferizer == null)
    {
      return super.getLatency(ioDirection);
    }
    else
    {
      return super.getLatency(ioDirection) + rebufferizer.getLatency();
    }
  }

  /** Transforms the input arrays using the {@link IMultiChanEffect} plugin. */
  public int process(IMultiChanAudioSource source, float[][] output)
  {
    beginIfWorth();

    // Set before any readSamples call, since readSamples reads from curSource.
    curSource = source;
    // Runs once at stream start. It reads and processes the output latency's worth of samples and
    // discards them, in slices of at most maxChunkSize. Latency 3000 with maxChunkSize 1024 gives
    // slices of 1024, 1024 and 952.
    while (headOutToSkip > 0)
    {
      // Compute the length to skip
      int len = Math.min(headOutToSkip, maxChunkSize);

      // Process into a temporary buffer that is discarded
      float[][] buffer = new float[output.length][len];
      readSamples(buffer);
      process0(buffer);
      headOutToSkip -= len;
    }
    int result = readSamples(output);
    process0(output);

    // Reports the samples read into output, which may be fewer than its length.
    super.processed(result);
    return result;
  }

  /** Runs the plugin on the given arrays, through the rebufferizer if any. */
  protected void process0(float[][] output)
  {
    if (rebufferizer != null)
    {
      // Feed the plugin with fixed-size chunks
      rebufferizer.submitVariable(output);
      float[][] chunk = rebufferizer.retrieveFixed();
      while (chunk != null)
      {
        processingTarget.process(chunk);
        rebufferizer.submitFixed(chunk);
        chunk = rebufferizer.retrieveFixed();
      }
      rebufferizer.retrieveVariable(output);
    }
    else
    {
      processingTarget.process(output);
    }
  }

  /**
   * Forwards the call to the {@code source} passed to process(), and pads with silence
   * at the end of the stream to flush the latency.
   */
  public int readSamples(float[][] userBuffer)
  {
    int result = curSource.readSamples(userBuffer);
    // Pads only after a short read, and only up to the remaining latency. With 512 requested, 100
    // read and 300 to pad, samples 100 to 399 become 0, 400 is returned and no padding remains.
    if (result < userBuffer[0].length && tailInToPad > 0)
    {
      // End of stream reached: pad with silence
      int len = Math.min(userBuffer[0].length - result, tailInToPad);
      for (int chan = 0; chan < userBuffer.length; chan++)
      {
        Arrays.fill(userBuffer[chan], result, result + len, 0);
      }
      tailInToPad -= len;
      result += len;
      return result;
    }
    else
    {
      return result;
    }
  }

  /** Forwards the call to the {@code source} passed to process(). */
  public AudioFormat getAudioFormat()
  {
    // Valid only after process has set curSource.
    return curSource.getAudioFormat();
  }
}
