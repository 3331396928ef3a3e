/*
 * No-op implementation of every AudioChannelListener callback, so a subclass overrides only the
 * channel events it needs.
 */
package ch.tachyon.sonics.data.audio;

public abstract class AudioChannelAdapter implements AudioChannelListener {
	@Override
	public void transactionStateChanged(final AudioChannel channel,final boolean running) {
	}

	@Override
	public void dataModified(final AudioChannel channel,final long modStart,final long modStop) {
	}
	
	@Override
	public void channelSizeChanged(final AudioChannel channel, final long oldSize, final long newSize) {
	}
}
