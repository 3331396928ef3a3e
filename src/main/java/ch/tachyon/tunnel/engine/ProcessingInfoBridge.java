package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.engine.bridges.chan.IChanPartInfo;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IStorage;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

/**
 * Wraps the {@link ch.tachyon.tunnel.host.IProcessingInfo} object in order to change a
 * few things:
 * <ol>
 * <li>Adapts chunk lengths to the local time of a part of a processing chain.</li>
 * <li>Implements {@link ch.tachyon.tunnel.engine.bridges.chan.IChanPartInfo} by
 * delegating to the wrapped object when possible.</li>
 * </ol>
 */
public class ProcessingInfoBridge implements IProcessingInfo, IChanPartInfo
{
  /** The wrapped object. */
  private final ch.tachyon.tunnel.host.IProcessingInfo target;

  /** The wrapped storage object, or {@code null}. */
  private final IStorage storage;

  /** The wrapped multi-threading context, or {@code null}. */
  private final IMtContext mtContext;

  /** Time in samples, local to the portion of a processing chain. */
  private int timeLocal;

  /** See {@link #adaptPluginLength(int)}. */
  private int addedLength;

  /** See {@link #adaptPluginLength(int)}. */
  private int pluginLength;

  /** See {@link #adaptHostLength(int)}. */
  private int hostLength;

  /**
   * Creates the wrapper around the given audio processing information object, without
   * storage and multi-threading context.
   */
  public ProcessingInfoBridge(ch.tachyon.tunnel.host.IProcessingInfo target)
  {
    this(target, null, null);
  }

  /**
   * Wraps the given audio processing information object. The storage and
   * multi-threading parameters are optional and may be {@code null}.
   */
  public ProcessingInfoBridge(ch.tachyon.tunnel.host.IProcessingInfo target,
                              IStorage storage,
                              IMtContext mtContext)
  {
    this.target = target;
    this.storage = storage;
    this.mtContext = mtContext;
  }

  /** Delegates the call to the wrapped object. */
  public int getNumberOfChannels()
  {
    return target.getNumberOfChannels();
  }

  /** Delegates the call to the wrapped object. */
  public float getSampleRate()
  {
    return target.getSampleRate();
  }

  /** Delegates the call to the wrapped object. */
  public int getQuantization()
  {
    return target.getQuantization();
  }

  /**
   * Accepts a chunk length at the part level, and returns the maximum chunk length
   * converted back from the host level. See {@link #adaptPluginLength(int)} and
   * {@link #adaptHostLength(int)}.
   */
  public int getMaxChunkLength(int partChunkLength)
  {
    // Round trip: convert to host time, let the host clamp it, then convert back with the same
    // addedLength. With timeLocal 1000 and 256 asked, the host sees 24; if it keeps 24, the part
    // gets 256 back.
    partChunkLength = adaptPluginLength(partChunkLength);
    partChunkLength = target.getMaxChunkLength(partChunkLength);
    return adaptHostLength(partChunkLength);
  }

  /**
   * Returns the host preferred chunk length converted to the part level. See
   * {@link #adaptHostLength(int)}.
   */
  public int getHostPreferredChunkLength()
  {
    // No adaptPluginLength call comes before this, so the conversion uses the addedLength left by
    // the last such call, or 0 if there was none.
    return adaptHostLength(target.getHostPreferredChunkLength());
  }

  /**
   * Accepts a fixed chunk length at the part level, and returns the negociated chunk
   * length converted back from the host level. See {@link #adaptPluginLength(int)} and
   * {@link #adaptHostLength(int)}.
   */
  public int negociateFixedChunkLength(int partChunkLength)
  {
    partChunkLength = adaptPluginLength(partChunkLength);
    partChunkLength = target.negociateFixedChunkLength(partChunkLength);
    return adaptHostLength(partChunkLength);
  }

  /** Delegates the call to the wrapped object. */
  public long getLength()
  {
    return target.getLength();
  }

  /** Returns the associated storage object passed into the constructor. */
  public IStorage getStorage()
  {
    return storage;
  }

  /** Returns/sets the local time, in samples. */
  public int getTimeLocal()
  {
    return timeLocal;
  }

  public void setTimeLocal(int timeLocal)
  {
    this.timeLocal = timeLocal;
  }

  /** Returns the associated multi-threading context object passed into the constructor. */
  public IMtContext getMtContext()
  {
    return mtContext;
  }

  /**
   * If the wrapped object implements the {@link ch.tachyon.tunnel.engine.bridges.chan.IChanPartInfo}
   * interface, this method delegate the call, otherwise it returns {@code 0}.
   */
  public int getChanIndex()
  {
    // A target that is not a channel part counts as a single part starting at channel 0.
    return target instanceof IChanPartInfo ? ((IChanPartInfo) target).getChanIndex() : 0;
  }

  /**
   * If the wrapped object implements the {@link ch.tachyon.tunnel.engine.bridges.chan.IChanPartInfo}
   * interface, this method delegate the call, otherwise it returns the number of
   * channels.
   */
  public int getTotalNbChannels()
  {
    if (target instanceof IChanPartInfo)
    {
      return ((IChanPartInfo) target).getTotalNbChannels();
    }
    else
    {
      // Without channel splitting, this part covers all channels.
      return target.getNumberOfChannels();
    }
  }

  /**
   * Converts a chunk length given at the part level into a length for the host. The
   * added length is {@code timeLocal} rounded down to a multiple of
   * {@code pluginLength}, so the returned length is
   * {@code pluginLength - (timeLocal % pluginLength)}. Returns {@code -1} for a negative
   * length.
   */
  int adaptPluginLength(int pluginLength)
  {
    // Stored before the sign check, so getPluginLength reports the last requested length even when
    // it was negative.
    this.pluginLength = pluginLength;

    if (pluginLength < 0) return -1;

    // pluginLength must be positive here, because zero reaches this division. With timeLocal 1000
    // and pluginLength 256, addedLength is 768 and the host length is 24, the samples left until
    // the next multiple of 256.
    addedLength = timeLocal / pluginLength * pluginLength;
    int sizeRet = pluginLength + addedLength - timeLocal;
    assert sizeRet > 0;
    return sizeRet;
  }

  /**
   * Converts a chunk length given by the host back to the part level, using the
   * <em>addedLength</em> field set by {@link #adaptPluginLength(int)}. Returns
   * {@code -1} for a negative length.
   */
  int adaptHostLength(int hostLength)
  {
    this.hostLength = hostLength;

    if (hostLength < 0) return -1;

    // This undoes adaptPluginLength for the same addedLength: host 24 with timeLocal 1000 and
    // addedLength 768 gives 256.
    int sizeRet = hostLength + timeLocal - addedLength;
    assert sizeRet > 0;
    return sizeRet;
  }

  /**
   * See {@link #adaptPluginLength(int)}.
   */
  public int getAddedLength()
  {
    return addedLength;
  }

  /**
   * See {@link #adaptPluginLength(int)}.
   */
  public int getPluginLength()
  {
    return pluginLength;
  }

  /**
   * See {@link #adaptHostLength(int)}.
   */
  public int getHostLength()
  {
    return hostLength;
  }
}
