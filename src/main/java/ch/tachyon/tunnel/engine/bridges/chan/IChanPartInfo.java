package ch.tachyon.tunnel.engine.bridges.chan;

/**
 * Information about the channel portion targeted by a given instance
 * when multiple instances are used to process multi channel streams
 */

public interface IChanPartInfo {
  /**
   * Returns the index of the channel processed by this instance
	 * @return the index of the channel processed by this instance
	 */
  public int getChanIndex();
  /**
   * Returns the total number of channels in the signal
	 * @return the total number of channels in the signal
	 */
  public int getTotalNbChannels();
}
