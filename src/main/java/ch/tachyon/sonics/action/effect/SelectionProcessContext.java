package ch.tachyon.sonics.action.effect;

import ch.tachyon.sonics.data.audio.AudioChannels;

import java.util.BitSet;

/**
 * Holds the current selection state during {@link EffectActionBase} processing.
 * 
 */
class SelectionProcessContext {

  public AudioChannels audio;
  public BitSet allChanSet;
  public BitSet curChanSet;
  public int nbChannels;
  public int chanNum;
  public long start;
  public long length;
  /**
   * Position reached so far in the current range; it starts equal to start, and done counts
   * against total for progress.
   */
  public long processedStop;
  public long done;
  public long total;
}
