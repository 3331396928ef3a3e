/*
 * Keeps the ordered channels of one audio file and applies reads, writes, inserts, deletes and
 * size queries to a subset picked by a BitSet, where a null set means every channel. Each channel
 * sits on a block-buffered undo/redo layer over a composite float file. A second BitSet records
 * the channels touched since the last commit, flush or rollback, so those calls visit only dirty
 * channels. Undo and redo run over all channels, merge the changed ranges and mark the affected
 * channels, and data-modified notifications are sent after the lock is released.
 */
package ch.tachyon.sonics.data.audio;

import ch.tachyon.sonics.data.memory.audio.CompositeFloatFile;
import ch.tachyon.sonics.data.memory.audio.ISimpleFloatFile;
import ch.tachyon.sonics.data.memory.audio.SimpleFloatFile;
import ch.tachyon.sonics.data.memory.undoredo.BlockBufferedUndoRedoFloatFile;
import ch.tachyon.sonics.data.memory.undoredo.IUndoRedoFloatFile;
import ch.tachyon.sonics.data.memory.undoredo.LongRange;
import ch.tachyon.sonics.data.memory.undoredo.UndoRedoFloatFile;
import ch.tachyon.sonics.gui.progress.MultiStepProgressMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.Out;

/**
 * Model of a set of audio channels
 * 
 */
public class AudioChannels
{
	private final AudioFile                  audioFile;
	private final List<AudioChannel>         channels = new ArrayList<AudioChannel>();
	/**
	 * One bit per channel index, kept as a contiguous run from 0: adding sets the bit at the old
	 * size, removing clears the bit at the new size.
	 */
	private final BitSet                     allChannels = new BitSet();
	/**
	 * Channels changed since the last commit, flush or rollback; bits move with the channels when
	 * one is inserted or removed.
	 */
	private final BitSet                     trxChannels = new BitSet();




	public AudioChannels(AudioFile audioFile)
	{
		this.audioFile = audioFile;
	}



	public synchronized void addChannel(int index) throws IOException
	{
		// An index equal to the current size appends.
		if (index < 0 || index > channels.size())
			throw new IndexOutOfBoundsException();
		final ISimpleFloatFile backingFile = new CompositeFloatFile(SimpleFloatFile.class);
		final UndoRedoFloatFile urFile = new UndoRedoFloatFile(backingFile);
		final IUndoRedoFloatFile data = new BlockBufferedUndoRedoFloatFile(urFile);
		final AudioChannel channel = new AudioChannel(audioFile, data);
		allChannels.set(channels.size());
		// Shifts dirty flags up by one from the insert point, then clears the new slot so the new
		// channel starts clean; e.g. dirty {1} with 3 channels and insert at 1 gives {2}, still
		// following the old channel 1.
		for (int b = channels.size(); b > index; --b)
			trxChannels.set(b, trxChannels.get(b - 1));
		trxChannels.clear(index);
		channels.add(index, channel);
		audioFile.fireChannelAdded(channel);
	}



	public synchronized void removeChannel(int index) throws IOException
	{
		if (index < 0 || index >= channels.size())
			throw new IndexOutOfBoundsException();
		final AudioChannel victim = channels.remove(index);
		victim.dispose();
		allChannels.clear(channels.size());
		// Shifts dirty flags down over the removed slot; e.g. dirty {2} with 3 channels and
		// removal at 1: size becomes 2, bit 1 takes bit 2, bit 2 is cleared, giving {1}.
		for (int b = index; b < channels.size(); ++b)
			trxChannels.set(b, trxChannels.get(b + 1));
		trxChannels.clear(channels.size());
		audioFile.fireChannelRemoved(victim);
	}



	public synchronized int getNbChannels()
	{
		return channels.size();
	}



	public synchronized AudioChannel getChannel(int channel, boolean readOnly)
	{
		// A writable request marks the channel dirty up front, so commit or rollback includes it
		// even when the caller changes it directly.
		if (!readOnly)
			modified(channel);
		return channels.get(channel);
	}



	public synchronized List<AudioChannel> getChannels()
	{
		return Collections.unmodifiableList(channels);
	}



	int indexOf(AudioChannel chan)
	{
		return channels.indexOf(chan);
	}



	private void checkChannels(BitSet chanSet)
	{
		// length() is the highest set bit plus one, so any bit at or past the channel count fails;
		// e.g. with 2 channels, {2} has length 3.
		if (chanSet.length() > channels.size())
			throw new IllegalArgumentException("Channel set out of range: " + chanSet + ", number of channels: " + channels.size());
	}



	// last channel set that passed validation
	private BitSet prevChans = null;



	private void checkChannelsAndData(BitSet chanSet, float[][] data)
	{
		// Compared by reference: passing the same set object again skips the range and row-count
		// checks, while null rows are checked on every call.
		if (chanSet != prevChans)
		{
			checkChannels(chanSet);
			if (chanSet.cardinality() != data.length)
				throw new IllegalArgumentException("Channel selection does not match data array length");
			prevChans = chanSet;
		}
		for (float[] row : data)
			if (row == null)
				throw new NullPointerException();
	}



	private void modified(int chan)
	{
		trxChannels.set(chan);
	}



	public int read(BitSet chans, long pos, float[][] data, int length) throws IOException
	{
		final int[] results = read0(chans, pos, data, length);
		// The longest per-channel count wins and shorter rows are zero-filled up to it; e.g.
		// counts {100, 60} fill row 1 from 60 to 99 and return 100. An empty selection returns 0.
		int result = results.length == 0 ? 0 : results[0];
		for (int c = 1; c < results.length; ++c)
		{
			result = Math.max(result, results[c]);
		}
		for (int i = 0; i < results.length; ++i)
		{
			if (results[i] < result)
				Arrays.fill(data[i], results[i], result, 0);
		}
		return result;
	}

	

	private synchronized int[] read0(BitSet chanSet, long pos, float[][] data, int length) throws IOException
	{
		if (chanSet == null)
			chanSet = allChannels;
		checkChannelsAndData(chanSet, data);
		final int[] result = new int[chanSet.cardinality()];
		int chan = chanSet.nextSetBit(0);
		// The i-th set bit maps to data row i; e.g. set {0, 2} reads channel 0 into data[0] and
		// channel 2 into data[1].
		for (int i = 0; chan >= 0; ++i)
		{
			result[i] = channels.get(chan).read(pos, data[i], 0, length);
			chan = chanSet.nextSetBit(chan + 1);
		}
		return result;
	}



	public synchronized void write(BitSet chanSet, long pos, float[][] data, int length) throws IOException
	{
		if (chanSet == null)
			chanSet = allChannels;
		checkChannelsAndData(chanSet, data);
		int chan = chanSet.nextSetBit(0);
		for (int i = 0; chan >= 0; ++i)
		{
			channels.get(chan).write(pos, data[i], 0, length);
			// Marked dirty per channel, so if a later channel throws, earlier ones are already
			// written and will still be committed or rolled back.
			modified(chan);
			chan = chanSet.nextSetBit(chan + 1);
		}
	}



	public synchronized long[] getSize(BitSet chanSet)
	{
		if (chanSet == null)
			chanSet = allChannels;
		checkChannels(chanSet);
		final long[] result = new long[chanSet.cardinality()];
		int chan = chanSet.nextSetBit(0);
		for (int i = 0; chan >= 0; ++i)
		{
			// Lengths come back in set order, one per selected channel.
			result[i] = channels.get(chan).getLength();
			chan = chanSet.nextSetBit(chan + 1);
		}
		return result;
	}



	public synchronized void insert(BitSet chanSet, long pos, float[][] data, int length) throws IOException
	{
		if (chanSet == null)
			chanSet = allChannels;
		checkChannelsAndData(chanSet, data);
		int chan = chanSet.nextSetBit(0);
		for (int i = 0; chan >= 0; ++i)
		{
			channels.get(chan).insert(pos, data[i], 0, length);
			modified(chan);
			chan = chanSet.nextSetBit(chan + 1);
		}
	}



	public synchronized int[] delete(BitSet chanSet, long pos, int count) throws IOException
	{
		if (chanSet == null)
			chanSet = allChannels;
		checkChannels(chanSet);
		final int[] result = new int[chanSet.cardinality()];
		int chan = chanSet.nextSetBit(0);
		for (int i = 0; chan >= 0; ++i)
		{
			// Each entry is the count returned by that channel's delete, in set order.
			result[i] = channels.get(chan).delete(pos, count);
			modified(chan);
			chan = chanSet.nextSetBit(chan + 1);
		}
		return result;
	}



	public void commit() throws IOException
	{
		final List<AudioChannel> chans = new ArrayList<AudioChannel>();
		synchronized (this)
		{
			// synchronized around commit/rollback to ensure those methods can't be called while another rollback is in progress
			int chan = trxChannels.nextSetBit(0);
			while (chan >= 0)
			{
				// If a channel's commit throws, the dirty set is not cleared and no notifications
				// are sent.
				channels.get(chan).commit();
				chans.add(channels.get(chan));
				chan = trxChannels.nextSetBit(chan + 1);
			}
			// The list built above outlives this clear and drives the notifications below, which
			// run without holding the lock.
			trxChannels.clear();
		}
		// notify outside the synchronized block
		for (AudioChannel channel : chans)
			channel.notifyDataModified();
	}



	public void flush() throws IOException
	{
		synchronized (this)
		{
			// synchronized around commit/rollback to ensure those methods can't be called while another rollback is in progress
			int chan = trxChannels.nextSetBit(0);
			while (chan >= 0)
			{
				// Unlike commit, flushed channels are cleared from the dirty set without any
				// data-modified notification.
				channels.get(chan).flush();
				chan = trxChannels.nextSetBit(chan + 1);
			}
			trxChannels.clear();
		}
	}



	public void rollback(IProgressMonitor progress) throws IOException
	{
		final List<AudioChannel> chans = new ArrayList<AudioChannel>();
		synchronized (this)
		{
			// synchronized around commit/rollback to ensure those methods can't be called while another rollback is in progress
			int count = 0;
			for (int chan = trxChannels.nextSetBit(0); chan >= 0; chan = trxChannels.nextSetBit(chan + 1))
			{
				// Steps run from 1 to the dirty count, which stays fixed during the loop since
				// nothing inside changes the dirty set.
				progress.setStep(++count, trxChannels.cardinality());
				channels.get(chan).rollback(progress, new LongRange());
				chans.add(channels.get(chan));
			}
			trxChannels.clear();
		}
		// notify outside the synchronized block
		for (AudioChannel channel : chans)
			channel.notifyDataModified();
	}



	public synchronized boolean canUndo() throws IOException
	{
		// True only when every channel can undo; with no channels it returns true.
		for (AudioChannel channel : channels)
		{
			if (!channel.canUndo())
				return false;
		}
		return true;
	}



	public synchronized boolean canRedo() throws IOException
	{
		for (AudioChannel channel : channels)
		{
			if (!channel.canRedo())
				return false;
		}
		return true;
	}



	public void undo(IProgressMonitor progress, @Out LongRange range, @Out BitSet chanMask) throws IOException
	{
		synchronized (this)
		{
			// One progress step per channel, counting channels that are skipped.
			final MultiStepProgressMonitor mspm = new MultiStepProgressMonitor(progress, channels.size());
			for (int index = 0; index < channels.size(); ++index)
			{
				final AudioChannel channel = channels.get(index);
				if (channel.canUndo())
				{
					final LongRange chanRange = new LongRange();
					mspm.setCurrentStep(index);
					channel.undo(mspm, chanRange);
					// Only channels whose undo reported a non-empty range add to the output range
					// and mask.
					if (!chanRange.isEmpty())
					{
						range.merge(chanRange);
						chanMask.set(index);
					}
				}
			}
		}
		// Notifies from the mask, so bits the caller set before the call also trigger
		// notifications.
		for (int index = 0; index < channels.size(); ++index)
		{
			if (chanMask.get(index))
				channels.get(index).notifyDataModified();
		}
	}



	public void redo(IProgressMonitor progress, @Out LongRange range, @Out BitSet chanMask) throws IOException
	{
		synchronized (this)
		{
			final MultiStepProgressMonitor mspm = new MultiStepProgressMonitor(progress, channels.size());
			for (int index = 0; index < channels.size(); ++index)
			{
				final AudioChannel channel = channels.get(index);
				// Mirrors undo: each channel that can redo gets its own step and range.
				if (channel.canRedo())
				{
					final LongRange chanRange = new LongRange();
					mspm.setCurrentStep(index);
					channel.redo(mspm, chanRange);
					if (!chanRange.isEmpty())
					{
						range.merge(chanRange);
						chanMask.set(index);
					}
				}
			}
		}
		for (int index = 0; index < channels.size(); ++index)
		{
			// Runs outside the lock, like the notifications in undo.
			if (chanMask.get(index))
				channels.get(index).notifyDataModified();
		}
	}



	public synchronized void dispose()
	{
		for (AudioChannel channel : channels)
			channel.dispose();
		channels.clear();
	}



	public synchronized void savePoint() throws IOException
	{
		for (AudioChannel channel : channels)
			channel.savePoint();
	}



	public synchronized void baseUndoRedoPoint() throws IOException
	{
		for (AudioChannel channel : channels)
			channel.baseUndoRedoPoint();
	}



	public synchronized boolean isModified() throws IOException
	{
		boolean result = false;
		// Uses |= instead of returning early, so isModified is called on every channel.
		for (AudioChannel channel : channels)
			result |= channel.isModified();
		return result;
	}
}
