/*
 * Callbacks an AudioChannel fires on transaction start or end, modified sample ranges and size
 * changes.
 */
package ch.tachyon.sonics.data.audio;

public interface AudioChannelListener {
	public void transactionStateChanged(AudioChannel channel,boolean running);
	
	public void dataModified(AudioChannel channel,long modStart,long modStop);
	
	public void channelSizeChanged(AudioChannel channel,long oldSize,long newSize);
}
