/*
 * Holds one audio document in memory: its channel sample store, the format attributes used to
 * rebuild an AudioFormat, a meta-data map, the current selection with a bounded history of past
 * selections, per-channel views and listener lists. Loading scans the file once for format
 * meta-data, then reopens it and decodes blocks into the channels through a DelayedWriter. Saving
 * renames any existing file to a backup, streams the channels back out through an AudioFileSource,
 * and restores the backup only when the write was interrupted. Every locking call is forwarded to
 * a LockableImpl bound to this object.
 */
package ch.tachyon.sonics.data.audio;

import ch.tachyon.sonics.data.CacheSizes;
import ch.tachyon.sonics.data.ILockListener;
import ch.tachyon.sonics.data.ILockable;
import ch.tachyon.sonics.data.LockableImpl;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.view.AudioChannelDataView;
import ch.tachyon.sonics.data.view.AudioDataView;
import ch.tachyon.sonics.data.view.IAudioChannelPanel;
import ch.tachyon.sonics.data.view.MergedAudioChannelPanel;
import ch.tachyon.tunnel.utils.Debug;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.welrano.common.audio.IMultiChannelAudioSource;
import ch.tachyon.tunnel.audio.file.AudioFileTypes;
import ch.tachyon.tunnel.audio.file.AudioInputStreamSource;
import ch.tachyon.tunnel.audio.file.AudioSourceInputStream;
import org.welrano.common.io.CountedInputStream;
import ch.tachyon.tunnel.utils.IOUtils;
import org.welrano.common.io.RandomFileInputStream;
import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

/**
 * Represents an audio file with its channel data, meta-data, selection and views.
 */
public class AudioFile implements ILockable {
	
	/**
	 * Null for a document that has never been saved; isModified then reports true and saveContent
	 * refuses to run.
	 */
	private File file;
	private final AudioChannels data;
	private final Map<String, Object> metaData;
	private final ILockable locker = new LockableImpl(this);
	
	/**
	 * These format attributes stay at zero or null until a load, copyAttributesFrom or the setters
	 * fill them; checkSaveParameters rejects a zero rate or size.
	 */
	private float sampleRate;
	private int sampleSize;
	private boolean bigEndian;
	private AudioFormat.Encoding encoding;
	// Selection management
	private final SelectionInfo selection = new SelectionInfo(this);
	/**
	 * Each entry is a list of cloned selections. After addCurrentSelectionToHistory the index
	 * points one past the newest entry.
	 */
	private final List<List<ISelection>> selectionHistory = new ArrayList<List<ISelection>>();
	private int selectionHistoryIndex;
	private static final int SELECTION_HISTORY_SIZE = 10;
	// Listeners
	private final List<AudioFileListener> listeners = new ArrayList<AudioFileListener>();
	private final List<AudioChannelDataView> views = new ArrayList<AudioChannelDataView>();
	private List<AudioChannelListener> channelListeners = new ArrayList<AudioChannelListener>();
	/**
	 * Built from the views list, and told of every addView and removeView through fireViewChanged.
	 */
	private final AudioDataView mergedView = new AudioDataView(this, views);
	// Save behaviour
	private String readFormat;
	/**
	 * While null the document cannot be saved: isWritableFormat reports false and
	 * checkSaveParameters throws.
	 */
	private AudioFileFormat.Type writeType;

	public AudioFile() {
		this(null);
	}
	
	public AudioFile(File file) {
		this.file = file;
		data = new AudioChannels(this);
		metaData = new LinkedHashMap<String, Object>();
	}
	
	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
	
	public AudioChannels getData() {
		return data;
	}

	public Map<String, Object> getMetaData() {
		return metaData;
	}
	
	public float getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(float sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
	}

	public boolean isBigEndian() {
		return bigEndian;
	}

	public void setBigEndian(boolean bigEndian) {
		this.bigEndian = bigEndian;
	}

	public AudioFormat.Encoding getEncoding() {
		return encoding;
	}
	
	public void setEncoding(AudioFormat.Encoding encoding) {
		this.encoding = encoding;
	}
	
	public void copyAttributesFrom(AudioFile other) {
		this.setSampleRate(other.getSampleRate());
		this.setSampleSize(other.getSampleSize());
		this.setBigEndian(other.isBigEndian());
		this.setEncoding(other.getEncoding());
	}
	
	public int getNbChannels() {
		return data.getNbChannels();
	}
	
	/** Returns a bit set with all channels activated (1). */
	public BitSet getAllChannelsMask() {
		// With 3 channels, bits 0, 1 and 2 are set.
		BitSet result = new BitSet(data.getNbChannels());
		result.set(0, data.getNbChannels());
		return result;
	}
	
	public long getLength() {
		// The length is that of the longest channel, so sizes 100 and 120 give 120, and no
		// channels give 0.
		long result = 0;
		long[] chanLengths = getData().getSize(null);
		for (long chanLength : chanLengths) {
			if (chanLength > result) {
				result = chanLength;
			}
		}
		return result;
	}

	public void savePoint() throws IOException {
		// Listeners hear of the save only after the data save point succeeds; an IOException skips
		// the notification.
		data.savePoint();
		fireFileSaved();
	}
	
	public boolean isModified() {
		// A document without a file always counts as modified, and so does one whose modification
		// state cannot be read.
		if (getFile() == null) {
			return true;
		}
		try {
			return data.isModified();
		}
		catch (IOException ex) {
			return true;
		}
	}
	
	public SelectionInfo getSelection() {
		return selection;
	}
	
	public void addCurrentSelectionToHistory() {
		// The index can be negative after restoreSelectionFromHistory stepped below zero;
		// resetting it to 0 makes the truncation below drop every stored entry.
		if (selectionHistoryIndex < 0) {
			selectionHistoryIndex = 0;
		}
		List<ISelection> selections = new ArrayList<ISelection>();
		for (ISelection selection : selection.getSelections()) {
			// Clones are stored rather than the live selection objects, so later edits to the
			// current selection do not alter the history.
			selections.add(selection.clone());
		}
		// Entries at or after the index are dropped before appending. For example, index 3 with 5
		// entries removes entries 3 and 4, appends the new one, and leaves the index at 4.
		while (selectionHistory.size() > selectionHistoryIndex) {
			selectionHistory.remove(selectionHistory.size() - 1);
		}
		selectionHistory.add(selections);
		selectionHistoryIndex++;
		// The history is capped at SELECTION_HISTORY_SIZE by dropping the oldest entries. With 10
		// entries and index 10, appending gives 11 entries, so entry 0 is removed and the index
		// returns to 10.
		while (selectionHistory.size() > SELECTION_HISTORY_SIZE) {
			selectionHistory.remove(0);
			selectionHistoryIndex--;
		}
		assert (selectionHistoryIndex >= 0) && (selectionHistoryIndex <= selectionHistory.size());
	}
	
	public void restoreSelectionFromHistory(int delta) {
		// The index is shifted first. When it leaves the range, the selection is left as it is,
		// but the index keeps its new value, so an opposite delta later brings it back into range.
		selectionHistoryIndex += delta;
		if (selectionHistoryIndex < 0 || selectionHistoryIndex >= selectionHistory.size()) {
			return;
		}
		selection.clear();
		selection.addSelections(selectionHistory.get(selectionHistoryIndex));
	}
	
	public void loadContent(IProgressMonitor progress, long offset, long total) throws IOException, UnsupportedAudioFileException, OperationAbortedException {
		// The type is looked up from the file name; it may be null, in which case the scan below
		// can still supply one.
		String fileType = AudioFileTypes.instance().getAudioFileType(file.getName());
		if (fileType != null) {
			progress.setText("Scanning {0} file \"{1}\"...", fileType, file.getName());
		}
		else {
			progress.setText("Scanning file \"{0}\"...", file.getName());
		}
		RandomFileInputStream fStream = new RandomFileInputStream(file);
		UnknownProgressInputStream uStream = null;
		try {
			// This first pass only gathers meta-data and the format type. Any exception here is
			// logged, and loading goes on with whatever type is known so far.
			try {
				uStream = new UnknownProgressInputStream(fStream, progress);
				AudioFileFormat format = AudioFileTypes.instance().getAudioFileFormat(file.getName(), uStream);
				if (format.properties() != null) {
					metaData.putAll(format.properties());
				}
				if (format.getFormat() != null && format.getFormat().properties() != null) {
					metaData.putAll(format.getFormat().properties());
				}
				AudioFileFormat.Type type = format.getType();
				// The detected type is stored under "file.type" next to the format's own
				// properties.
				metaData.put("file.type", type);
				if (fileType == null) {
					fileType = type.toString();
				}
			}
			catch (Exception ex) {
				Debug.warn("Could not get meta-data from file {0}", new Object[] { file.getName() });
			}
			finally {
				IOUtils.close(uStream);
			}
			if (fileType == null) {
				fileType = "Unknown";
			}
			readFormat = fileType;
			progress.setText("Loading {0} file \"{1}\"...", fileType, file.getName());
			// A second stream is opened because the scan above has already consumed the first.
			fStream = new RandomFileInputStream(file);
			loadContentFromStream(progress, offset, total, fStream, file.getName());
			// The writable type is looked up from the file extension first, then from the detected
			// format name.
			writeType = AudioFileTypes.instance().getWritableType4ext(file.getName());
			if (writeType == null) {
				writeType = AudioFileTypes.instance().getWritableType(fileType);
			}
		}
		finally {
			IOUtils.close(uStream);
		}
	}
	
	private void loadContentFromStream(IProgressMonitor progress, long offset, long total, InputStream fStream, String fileName) throws IOException, UnsupportedAudioFileException, OperationAbortedException {
		int blockSize = CacheSizes.getSampleCacheSize();
		CountedInputStream cStream = null;
		try {
			// Counts the bytes consumed, which gives the progress position of the decode.
			cStream = new CountedInputStream(fStream);
			AudioInputStream stream = AudioFileTypes.instance().getAudioInputStream(fileName, cStream);
			AudioFormat format = stream.getFormat();
			float sampleRate = format.getSampleRate();
			setSampleRate(sampleRate);
			int sampleSize = format.getSampleSizeInBits();
			// -1 is AudioSystem.NOT_SPECIFIED; the size then defaults to 16 bits.
			if (sampleSize == -1) {
				sampleSize = 16;
			}
			setSampleSize(sampleSize);
			setBigEndian(format.isBigEndian());
			setEncoding(format.getEncoding());
			int nbChannels = format.getChannels();
			if (nbChannels == -1) {
				Debug.warn("Could not get number of channels. Assuming stereo.", new Object[0]);
				nbChannels = 2;
			}
			// Channels must exist before the writer is built, because getAllChannelsMask sizes its
			// mask from the channel count.
			for (int i = 0; i < nbChannels; i++) {
				data.addChannel(i);
			}
			DelayedWriter writer = null;
			try {
				IMultiChannelAudioSource source = new AudioInputStreamSource(stream);
				float[][] buffer = new float[source.getNbChannels()][blockSize];
				int amount = source.getSamples(buffer);
				writer = new DelayedWriter(data, getAllChannelsMask(), blockSize, 0);
				while (amount > 0) {
					if (progress != null) {
						// Progress is the caller's offset plus the bytes read so far. For example,
						// an offset of 1000 and a position of 500 report 1500 out of total.
						progress.setProgress(offset + cStream.getPosition(), total);
					}
					writer.writeNext(buffer, amount);
					amount = source.getSamples(buffer);
				}
				// dispose waits until every queued block is written, and can throw
				// UncheckedIOException for a write error not yet reported. Only after that are
				// commit, savePoint and baseUndoRedoPoint called, in that order.
				writer.dispose();
				data.commit();
				data.savePoint();
				data.baseUndoRedoPoint();
			}
			catch (OperationAbortedException ex) {
				// The writer thread is stopped before the exception is rethrown.
				if (writer != null) {
					writer.dispose();
				}
				throw ex;
			}
			catch (IOException ex) {
				if (writer != null) {
					writer.dispose();
				}
				throw ex;
			}
		}
		finally {
			IOUtils.close(cStream);
		}
	}
	
	public void loadContentFromStream(InputStream fStream, String fileName) throws IOException, UnsupportedAudioFileException {
		try {
			// With no progress monitor there are no progress updates. An abort is logged instead
			// of being passed on to the caller.
			loadContentFromStream(null, 0, 0, fStream, fileName);
		}
		catch (OperationAbortedException ex) {
			Debug.error(ex);
		}
	}

	public void loadContentFromStream(InputStream fStream, String fileName, IProgressMonitor progress, long total) throws IOException, UnsupportedAudioFileException, OperationAbortedException {
		loadContentFromStream(progress, 0, total, fStream, fileName);
	}
	
	public boolean isWritableFormat() {
		if (writeType != null) {
			return true;
		}
		return false;
	}
	
	public void ensureEncodingSupported() {
		// The encoding is replaced by one supported for the current sample size. When none is
		// supported, it falls back to signed 16-bit PCM, which changes sampleSize too.
		encoding = AudioFileTypes.instance().getEncodingFor(encoding, sampleSize);
		if (encoding == null) {
			encoding = AudioFormat.Encoding.PCM_SIGNED;
			sampleSize = 16;
		}
	}
	
	public AudioFileFormat.Type getWriteFormat() {
		return writeType;
	}
	
	public void setWriteFormat(AudioFileFormat.Type writeType) {
		this.writeType = writeType;
		// A new write type may need a different encoding, so the encoding is checked again.
		ensureEncodingSupported();
	}
	
	public String getReadFormat() {
		return readFormat;
	}
	
	private void checkSaveParameters() throws IllegalStateException {
		if (writeType == null) {
			throw new IllegalStateException("writeType not specified");
		}
		if (sampleRate <= 0) {
			throw new IllegalStateException("sampleRate not specified");
		}
		if (sampleSize <= 0) {
			throw new IllegalStateException("sampleSize not specified");
		}
	}
	
	public void saveContent(IProgressMonitor progress) throws IOException, IllegalArgumentException, IllegalStateException, InterruptedException {
		// The parameters are checked before the file system is touched, so invalid settings leave
		// the existing file as it is.
		checkSaveParameters();
		if (file == null) {
			throw new IllegalStateException("No file specified");
		}
		progress.setText("Saving {0} file \"{1}\"...", writeType, file.getName());
		File backup = null;
		if (file.exists()) {
			// "song.wav" is backed up as "song.wav.back". If the rename fails, only a warning is
			// logged and writing goes on over the original.
			backup = new File(file.getAbsolutePath() + ".back");
			boolean success = file.renameTo(backup);
			if (!success) {
				Debug.warn("Could not backup old file \"{0}\" to \"{1}\"", new Object[] { file, backup });
			}
		}
		FileOutputStream fOutput = new FileOutputStream(file);
		BufferedOutputStream output = new BufferedOutputStream(fOutput);
		try {
			saveContentToStream(progress, output);
		}
		catch (IOException ex) {
			// An IOException whose message contains "interrupted" in any case counts as a
			// cancelled save. The output is closed, the partial file is deleted, the backup is
			// renamed back, and InterruptedException is thrown. Any other IOException propagates
			// and leaves the backup file on disk.
			if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("interrupted")) {
				IOUtils.close(output);
				file.delete();
				if (backup != null) {
					backup.renameTo(file);
				}
				throw new InterruptedException();
			}
			throw ex;
		}
		finally {
			IOUtils.close(output);
		}
		// This point is reached only after a complete write.
		if (backup != null) {
			boolean success = backup.delete();
			if (!success) {
				Debug.warn("Could not delete old backup file \"{0}\"", new Object[] { backup });
			}
		}
	}
	
	public void saveContentToStream(IProgressMonitor progress, OutputStream output) throws IOException, IllegalArgumentException {
		checkSaveParameters();
		// For example, 2 channels of 16 bits give a frame of (2 * 16) / 8 = 4 bytes.
		int frameSize = (getNbChannels() * sampleSize) / 8;
		float frameRate = sampleRate;
		// The default encoding is stored in the field, so it also applies to later calls.
		if (encoding == null) {
			encoding = AudioFormat.Encoding.PCM_SIGNED;
		}
		AudioFormat format = new AudioFormat(encoding, sampleRate, sampleSize, getNbChannels(), frameSize, frameRate, bigEndian, metaData);
		// The source reads the channels from frame 0 onward.
		IMultiChannelAudioSource source = new AudioFileSource(this);
		// -1: length not specified (too long for an int)
		int length = (getLength() <= Integer.MAX_VALUE) ? (int)getLength() : -1;
		AudioInputStream input = AudioSourceInputStream.createAudioInputStream(source, format, progress, length);
		try {
			AudioFileTypes.write(input, writeType, output);
		}
		finally {
			input.close();
		}
	}
	
	public void dispose() {
		data.dispose();
		metaData.clear();
	}
	
	public void addView(AudioChannelDataView view) {
		synchronized (views) {
			views.add(view);
		}
		// The change event is fired outside the lock on views.
		mergedView.fireViewChanged();
	}
	
	public void removeView(AudioChannelDataView view) {
		synchronized (views) {
			views.remove(view);
		}
		mergedView.fireViewChanged();
	}

	public AudioDataView getView() {
		return mergedView;
	}
	
	public AudioChannelDataView getView(AudioChannel channel) {
		synchronized (views) {
			for (AudioChannelDataView view : views) {
				// Channels are compared by identity; the first matching view is returned, or null
				// when there is none.
				if (view.getAudioChannel() == channel) {
					return view;
				}
			}
			return null;
		}
	}
	
	public IAudioChannelPanel getMergedPanel() {
		// Panels are gathered under the lock, and the merged panel is built after the lock is
		// released.
		List<IAudioChannelPanel> panels = new ArrayList<IAudioChannelPanel>();
		synchronized (views) {
			for (AudioChannelDataView view : views) {
				panels.add(view.getPanel());
			}
		}
		return new MergedAudioChannelPanel(panels);
	}
	
	public void addAudioFileListener(AudioFileListener listener) {
		listeners.add(listener);
	}
	
	public void removeAudioFileListener(AudioFileListener listener) {
		listeners.remove(listener);
	}
	
	void fireChannelAdded(AudioChannel channel) {
		for (AudioFileListener listener : listeners) {
			listener.channelAdded(this, channel);
		}
	}
	
	void fireChannelRemoved(AudioChannel channel) {
		for (AudioFileListener listener : listeners) {
			listener.channelRemoved(this, channel);
		}
	}
	
	void fireFileSaved() {
		for (AudioFileListener listener : listeners) {
			listener.fileSaved(this);
		}
	}
	
	public void addAudioChannelListener(AudioChannelListener listener) {
		synchronized (channelListeners) {
			channelListeners.add(listener);
		}
	}
	
	public void removeAudioChannelListener(AudioChannelListener listener) {
		synchronized (channelListeners) {
			channelListeners.remove(listener);
		}
	}
	
	List<AudioChannelListener> channelListeners() {
		// Returns a copy, so callers can notify listeners without holding the lock, and a listener
		// can unregister during notification.
		synchronized (channelListeners) {
			return new ArrayList<AudioChannelListener>(channelListeners);
		}
	}

	/**
	 * Detaches listeners from the file, the merged view, the selection and each channel.
	 */
	public void clearListeners() {
		listeners.clear();
		synchronized (channelListeners) {
			channelListeners.clear();
		}
		mergedView.clearListeners();
		selection.clearListeners();
		for (AudioChannel channel : data.getChannels()) {
			channel.clearListeners();
		}
	}
	
	public void clearViews() {
		views.clear();
	}
	
	@Override
	public String lockRead(String name, boolean wait, IProgressMonitor progress) throws OperationAbortedException {
		return locker.lockRead(name, wait, progress);
	}

	@Override
	public void lockReadWait(String name) {
		locker.lockReadWait(name);
	}
	
	@Override
	public String lockReadWait(String name, long timeoutMs) throws InterruptedException {
		return locker.lockReadWait(name, timeoutMs);
	}

	@Override
	public void unlockRead(String name) {
		locker.unlockRead(name);
	}

	@Override
	public String lockWrite(String name, boolean wait, IProgressMonitor progress) throws OperationAbortedException {
		return locker.lockWrite(name, wait, progress);
	}

	@Override
	public void unlockWrite(String name) {
		locker.unlockWrite(name);
	}

	@Override
	public boolean isLockedRead() {
		return locker.isLockedRead();
	}

	@Override
	public boolean isLockedWrite() {
		return locker.isLockedWrite();
	}

	@Override
	public void addLockListener(ILockListener listener) {
		locker.addLockListener(listener);
	}

	@Override
	public void removeLockListener(ILockListener listener) {
		locker.removeLockListener(listener);
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("AudioFile{");
		if (file != null) {
			result.append(file.getName());
		}
		else {
			result.append("<new file>");
		}
		result.append(",length=");
		result.append(getLength());
		result.append(",channels=");
		result.append(data.getNbChannels());
		result.append(",samplerate=");
		result.append(getSampleRate());
		result.append("}");
		return result.toString();
	}
}
