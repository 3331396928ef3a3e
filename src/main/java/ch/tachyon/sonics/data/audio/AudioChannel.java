/*
 * Wraps one channel's undoable float sample store, forwarding reads, edits and undo operations to
 * it while recording which sample range changed and whether an edit is still uncommitted. Each
 * edit widens a dirty range and marks a transaction as running; commit or rollback ends it, and
 * listeners hear each switch. notifyDataModified later reports the size change and the dirty range
 * to this channel's listeners and the file's channel listeners, then resets the range. While a
 * transaction runs, canUndo and canRedo report false.
 */
package ch.tachyon.sonics.data.audio;

import ch.tachyon.sonics.data.memory.undoredo.IUndoRedoFloatFile;
import ch.tachyon.sonics.data.memory.undoredo.LongRange;
import ch.tachyon.sonics.data.stats.AudioStatistics;
import ch.tachyon.sonics.data.stats.IExtremum;
import ch.tachyon.sonics.data.view.AudioChannelDataView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.Out;

public class AudioChannel implements IUndoRedoFloatFile {
	private final AudioFile file;
	private final IUndoRedoFloatFile target;
	private List<AudioChannelListener> listeners=new ArrayList<AudioChannelListener>();
	// Enclosing bounds of all changes to the data since the last event
	private long modStartPos=Long.MAX_VALUE,modStopPos=0;
	// Size in samples the last time we sent a data-modified event
	private long oldSize;
	/**
	 * True between the first edit and the next commit or rollback.
	 */
	private boolean modifiedSinceLastCommit=false;
	
	public AudioChannel(final AudioFile file,final IUndoRedoFloatFile target) {
		this.file=file;
		this.target=target;
		// Taken from the file, so size events compare file lengths rather than this channel's own
		// length.
		this.oldSize=file.getLength();
	}
	
	public AudioFile getFile() {
		return file;
	}
	
	public int getChannelIndex() {
		final AudioChannels chans=file.getData();
		return chans.indexOf(this);
	}
	
	public AudioChannelDataView getView() {
		return file.getView(this);
	}
	
	// IO
	
	public int read(final long pos,final float[] data,final int offset,
					final int length) throws IOException {
		// Clamp the request to the current length
		int len=length;
		// Example: length 10000, pos 9500 and length 1000 give len 500; a pos at or past the end
		// gives 0 and nothing is read.
		if ((pos+len)>getLength()) {
			len=(int)(getLength()-pos);
		}
		if (len<=0) {
			return 0;
		}
		return target.read(pos,data,offset,len);
	}
	
	public void write(final long pos,final float[] data,final int offset,
					  final int length) throws IOException {
		// Opens the transaction before the data changes, so listeners hear it first.
		transactionState(true);
		target.write(pos,data,offset,length);
		modStartPos=Math.min(modStartPos,pos);
		// The dirty range is half-open, [pos, pos+length).
		modStopPos=Math.max(modStopPos,pos+length);
	}
	
	@Override
	public long getLength() {
		return target.getLength();
	}

	public long getFileLength() {
		return getFile().getLength();
	}

	@Override
	public void flush() throws IOException {
		target.flush();
	}
	
	@Override
	public void dispose() {
		target.dispose();
	}
	
	@Override
	public void insert(final long pos,final float[] data,final int offset,
					   final int length) throws IOException {
		transactionState(true);
		target.insert(pos,data,offset,length);
		modStartPos=Math.min(modStartPos,pos);
		// Inserting shifts every later sample, so the range runs to the new end of the data.
		modStopPos=Math.max(modStopPos,target.getLength());
	}
	
	@Override
	public int delete(final long pos,final int length) throws IOException {
		transactionState(true);
		// Bounds are taken before deleting, so the range reaches the old end and covers the
		// samples that shift down.
		modStartPos=Math.min(modStartPos,pos);
		modStopPos=Math.max(modStopPos,target.getLength());
		final int result=target.delete(pos,length);
		return result;
	}
	
	// Undo/redo
	
	@Override
	public void commit() throws IOException {
		// Commit, then flush, then end the transaction.
		target.commit();
		flush();
		transactionState(false);
	}

	@Override
	public void rollback(final IProgressMonitor progress, final @Out LongRange modRange)
			throws IOException {
		target.rollback(progress,modRange);
		// modRange is filled in by the target and folded into the dirty range.
		markDirty(modRange);
		flush();
		transactionState(false);
	}

	@Override
	public boolean canUndo() throws IOException {
		// Uncommitted edits block undo and redo.
		if (modifiedSinceLastCommit) {
			return false;
		}
		return target.canUndo();
	}
	
	@Override
	public boolean canRedo() throws IOException {
		if (modifiedSinceLastCommit) {
			return false;
		}
		return target.canRedo();
	}
	
	@Override
	public void undo(final IProgressMonitor progress,final @Out LongRange modRange) throws IOException {
		target.undo(progress,modRange);
		markDirty(modRange);
		flush();
	}
	
	@Override
	public void redo(final IProgressMonitor progress,final @Out LongRange modRange) throws IOException {
		target.redo(progress,modRange);
		markDirty(modRange);
		flush();
	}
	
	private void markDirty(final LongRange modRange) {
		modStartPos=Math.min(modStartPos,modRange.getStart());
		modStopPos=Math.max(modStopPos,modRange.getStop());
	}
	
	public boolean isModified() throws IOException {
		return target.isModified();
	}
	
	@Override
	public void savePoint() throws IOException {
		target.savePoint();
	}
	
	@Override
	public void baseUndoRedoPoint() throws IOException {
		target.baseUndoRedoPoint();
	}

	// Listeners
	
	public void addAudioChannelListener(final AudioChannelListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	public void removeAudioChannelListener(final AudioChannelListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Merges this channel's listeners with the file's channel listeners into a new list, so
	 * callbacks may change registrations.
	 */
	private List<AudioChannelListener> listeners() {
		List<AudioChannelListener> result;
		synchronized (listeners) {
			result=new ArrayList<AudioChannelListener>(listeners);
			// The file's channel listeners are notified as well
			result.addAll(getFile().channelListeners());
		}
		return result;
	}
	
	protected void notifyDataModified() throws IOException {
		final long newSize=file.getLength();
		// The file view hears a size change even when no dirty range is pending; oldSize is
		// updated only below, once a range is reported.
		if (oldSize!=newSize) {
			file.getView().fireChannelSizeChanged(this,oldSize,newSize);
		}
		// Fires when the range is non-empty, or is [0,0) on an empty channel; the initial pair
		// MAX_VALUE/0 never fires.
		if ((modStartPos<modStopPos)||((modStartPos==0)&&(modStopPos==target.getLength()))) {
			for (AudioChannelListener l : listeners()) {
				if (oldSize!=newSize) {
					l.channelSizeChanged(this,oldSize,newSize);
				}
				l.dataModified(this,modStartPos,modStopPos);
			}
			// Reset to the empty pair so the next edits start a fresh range.
			modStartPos=Long.MAX_VALUE;
			modStopPos=0;
			oldSize=newSize;
		}
	}
	
	private void transactionState(final boolean running) {
		// Only real switches are reported, so a run of edits fires one start event.
		if (running!=modifiedSinceLastCommit) {
			modifiedSinceLastCommit=running;
			notifyTransactionStateChanged(running);
		}
	}
	
	private void notifyTransactionStateChanged(final boolean running) {
		for (AudioChannelListener l : listeners()) {
			l.transactionStateChanged(this,running);
		}
	}
	
	// Statistics
	
	public AudioStatistics getStatistics(final IUndoRedoFloatFile f,final long startPos,final long length)
			throws IOException {
		return target.getStatistics(f,startPos,length);
	}
	
	public long getExtremumSample(final long start,final long stop,final IUndoRedoFloatFile f,final IExtremum extr)
			throws IOException {
		return target.getExtremumSample(start,stop,f,extr);
	}
	
	public void clearListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}
	
	@Override
	public String toString() {
		final StringBuilder result=new StringBuilder();
		result.append("AudioChannel{");
		result.append("file=");
		result.append(file.getFile().getPath());
		result.append(",channel=");
		result.append(file.getData().getChannels().indexOf(this));
		result.append("}");
		return result.toString();
	}
}
