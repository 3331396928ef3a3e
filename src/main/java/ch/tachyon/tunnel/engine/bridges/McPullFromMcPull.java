package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import java.util.Arrays;
import java.util.Properties;

import javax.sound.sampled.AudioFormat;

/**
 * Bridge between the
 * {@link IPullEffect} and
 * {@link IMultiChanPullEffect} interfaces. When needed, the plugin output is read
 * through an intermediate buffer of the preferred chunk length, and the latency is
 * compensated by skipping output at the beginning of the stream and padding input with
 * silence at its end.
 */
public class McPullFromMcPull extends PluginToHostWrapper<IMultiChanPullEffect>
      implements IPullEffect, IMultiChanAudioSource
{
  /** Wrapper for the wrapped plugin depending on buffer size constraints. */
  private IMultiChanPullEffect wrappedTarget;

  /** Field set during the process() call. */
  private IMultiChanAudioSource curSource;

  /** Offset for the beginning of the stream. */
  private int headOutToSkip;

  /** Counter for the end of the stream. */
  private int tailInToPad;

  /** Maximum output length accepted by process(). */
  private int maxOutputLength;

  /**
   * Calls the super implementation, with the
   * {@code processingTarget} cast to
   * {@link IMultiChanPullEffect}.
   */
  @Override
  public void init(IPlugin baseTarget,
                   IPlugin processingTarget,
                   IMtContext mtContext,
                   Properties properties)
  {
    super.init(baseTarget, (IMultiChanPullEffect) processingTarget, IPullEffect.class,
               mtContext, properties);
  }

  /**
   * Returns the plugin preferred chunk length if positive, otherwise the host preferred
   * one if positive, otherwise 2048.
   */
  private int getChunkLength(IProcessingInfo info)
  {
    int result = getPreferredChunkLength();
    if (result > 0)
    {
      return result;
    }
    result = info.getHostPreferredChunkLength();
    if (result > 0)
    {
      return result;
    }
    // Fallback when neither the plugin nor the host states a preference.
    return 2048;
  }

  /**
   * Calls the super implementation, initializes the latency compensation counters and
   * the maximum output length, and sets up the intermediate buffering if needed.
   */
  @Override
  @SuppressWarnings("synthetic-access")
  public void startProcessing(final IProcessingInfo info)
  {
    super.startProcessing(info);
    headOutToSkip = super.getLatency(IoDirection.OUTPUT);
    tailInToPad = super.getLatency(IoDirection.INPUT);
    maxOutputLength = getActualMaxChunkLength(info);

    // Input latency alone needs no intermediate buffer, since the padding happens in readSamples.
    if (!super.needsRebuffering() && headOutToSkip <= 0)
    {
      wrappedTarget = processingTarget;
    }
    else
    {
      // Read the plugin output through an intermediate buffer
      wrappedTarget = new IMultiChanPullEffect()
      {
        /** Cached data (plugin level). */
        private final float[][] buffer;

        /** Read position in the cached data. */
        private int bufferIndex;

        /** Number of valid samples in the cached data. */
        private int bufferAvailable;
        {
          buffer = new float[info.getNumberOfChannels()][getChunkLength(info)];
          // Starts as exhausted so that the first process call fills the buffer.
          bufferIndex = buffer[0].length;
        }

        public int process(IMultiChanAudioSource source, float[][] output)
        {
          int outIndex = 0, result = 0;
          while (outIndex < output[0].length)
          {
            if (bufferIndex >= buffer[0].length)
            {
              // The plugin always gets a full-size buffer; bufferAvailable may be shorter at the
              // end of the stream.
              bufferAvailable = processingTarget.process(source, buffer);
              bufferIndex = 0;
            }
            int amount = Math.min(output[0].length - outIndex, buffer[0].length
                                                                    - bufferIndex);
            for (int chan = 0; chan < output.length; chan++)
            {
              System.arraycopy(buffer[chan], bufferIndex, output[chan], outIndex, amount);
            }
            // Only valid samples are counted, although the whole amount is copied. With a 2048
            // buffer holding 500 valid samples, two calls of 1024 return 500 and then 0.
            result += Math.max(0, Math.min(amount, bufferAvailable - bufferIndex));
            outIndex += amount;
            bufferIndex += amount;
          }
          return result;
        }

        public boolean canWriteFasterThanRead()
        {
          return processingTarget.canWriteFasterThanRead();
        }
      };
    }
  }

  /** Delegates to the wrapped plugin. */
  public boolean canWriteFasterThanRead()
  {
    return processingTarget.canWriteFasterThanRead();
  }

  /**
   * Calls the wrapped plugin, taking into account internal buffering and latency.
   * 
   * @throws IllegalArgumentException
   *           if the length of {@code output} is greater than the maximum chunk length
   *           computed in startProcessing().
   */
  public int process(IMultiChanAudioSource source, float[][] output)
  {
    beginIfWorth();

    // Checked before the head skip, whose temporary array may exceed this limit.
    if (output[0].length > maxOutputLength)
    {
      throw new IllegalArgumentException("Host error: the given array length is "
                                         + "greater than the maximum length specified "
                                         + "by the IProcessingInfo object passed to "
                                         + "startProcessing()");
    }

    curSource = source;

    // Skip the latency only for the beginning of the stream
    if (headOutToSkip > 0)
    {
      // headOutToSkip > 0 means wrappedTarget is the buffering wrapper, so the plugin still sees
      // only arrays of the chunk length.
      float[][] tempOut = new float[output.length][headOutToSkip];
      // Passing this as the source routes the plugin's reads through readSamples and its end
      // padding.
      wrappedTarget.process(this, tempOut);
      // The skip happens once per stream, and startProcessing resets it.
      headOutToSkip = 0;
    }
    int result = wrappedTarget.process(this, output);
    assert isSane(output, false);
    return result;
  }

  /**
   * Simple proxy that reads from the current source and pads with silence at the end
   * of the stream to flush the latency.
   */
  public int readSamples(float[][] target)
  {
    int result = curSource.readSamples(target);
    // Pads after a short read, up to the remaining input latency. Once tailInToPad reaches 0,
    // short reads pass through unchanged.
    if (result < target[0].length && tailInToPad > 0)
    {
      // End of stream reached: pad with silence
      int len = Math.min(target[0].length - result, tailInToPad);
      for (int chan = 0; chan < target.length; chan++)
      {
        Arrays.fill(target[chan], result, result + len, 0);
      }
      tailInToPad -= len;
      result += len;
    }
    assert isSane(target, true);

    // Progress is reported for each read from the source, padding included, rather than in
    // process.
    super.processed(result);
    return result;
  }

  /**
   * Forwards the call to the {@code source} field that had been initialized in
   * {@link #process(IMultiChanAudioSource, float[][])}.
   */
  public AudioFormat getAudioFormat()
  {
    // Valid only after process has set curSource.
    return curSource.getAudioFormat();
  }
}
