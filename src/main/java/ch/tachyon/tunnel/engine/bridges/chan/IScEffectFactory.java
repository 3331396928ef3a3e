package ch.tachyon.tunnel.engine.bridges.chan;

import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;

/**
 * A factory creating new instances of a single channel effect.
 */
public interface IScEffectFactory<SC extends IEffect> {

  /**
   * Create the new effect.
   * @param template an existing instance from which to copy settings.
   * @param info fixed information about the audio stream. 
	 * @return the newly allocated effect.
   */
  public SC create(SC template, IProcessingInfo info);
}
