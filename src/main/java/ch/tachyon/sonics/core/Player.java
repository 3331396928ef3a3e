package ch.tachyon.sonics.core;

import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.memory.audio.IFloatFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.Monitor;
import ch.tachyon.tunnel.utils.ThreadUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.welrano.common.audio.device.AudioException;
import org.welrano.common.audio.device.AudioIO;
import org.welrano.common.gui.AwtTools;
import org.welrano.common.utils.OperationAbortedException;

/**
 * The Player handles audio playback for exactly one file, based on a streaming technique.
 * 
 */
public class Player extends Thread {

	/**
	 * Cursor update rate used when the screen refresh rate is unknown.
	 */
	private static final int CURSOR_UPDATE_DEFAULT_RATE = 50;

	/**
	 * The instance managing the transport.
	 */
	private final Transport transport;

	/**
	 * The audio file to play from.
	 */
	private final AudioFile audioFile;

	/**
	 * The sample rate (frames/second) of the audio file.
	 */
	private final float sampleRate;

	/**
	 * The audio output device.
	 */
	private AudioIO device;

	/**
	 * Is the device in pause state?
	 */
	private volatile boolean paused;

	/**
	 * When an immediate {@link #seek(long, boolean) seek} is under progress, this field is set to true.
	 * Note that a deferred seek does not set it.
	 */
	private volatile boolean disabled;

	/**
	 * The current position in the playback stream (expressed in frames).
	 * Protected by this instance intrinsic lock.
	 * Please, read carefully {@link #seekDelta(long, long)} javadoc if ever changing
	 * usage or name of this field or {@code logicalPosition}.
	 */
	private long currentPosition;

	/**
	 * Amount of frames logically played. This one can be viewed as a virtual position.
	 * Protected by this instance intrinsic lock.
	 * See {@link #currentPosition} for further details
	 */
	private long logicalPosition;

	/**
	 * If non-negative, a deferred seek position applied at the next buffer write.
	 * Protected by this instance intrinsic lock.
	 */
	private long requestedNewPosition = -1;

	/**
	 * The length of frame playback from the device.
	 */
	private int nbFrames;

	/** Number of channels */
	private int nbChannels;

	/**
	 * The buffers for playback.
	 */
	private float[/* channel */][/* sample index */] buffer;

	/**
	 * Is all the buffer set to zero?
	 */
	private boolean isBufferZero;

	/**
	 * The timer updating the playback cursor.
	 */
	private Timer timer;

	/**
	 * The task associated to the timer.
	 */
	private TimerTask timerTask;

	/**
	 * The previous playback position (set in player thread but read by the cursor timer).
	 */
	private long prevPos = -1;

	/**
	 * The previous playback time.
	 */
	private long prevTime = -1;

	/**
	 * The lock for reset and update synchronization.
	 */
	private final Object lock = new Monitor("Player prevLock");

	/**
	 * Has the cursor been updated for this run?
	 */
	private volatile boolean cursorUpdated;

	/**
	 * Constructs the player for a file.
	 * 
	 * @param transport
	 *            Track transport for this file
	 * @param audioFile
	 *            The audio file to play from
	 */
	public Player(Transport transport, AudioFile audioFile) {
		super("Audio Player");
		// NORM_PRIORITY + 5 equals MAX_PRIORITY (10), which helps the audio feed keep up.
		super.setPriority(Thread.NORM_PRIORITY + 5);
		this.transport = transport;
		this.audioFile = audioFile;
		this.sampleRate = audioFile.getSampleRate();
	}

	/**
	 * Release and reopen the audio device for playback.
	 */
	private void resetAudioDevice() {
		// Device writes in pause, play and playLoop take the same lock, so no write lands between
		// release and reopen.
		synchronized (device) {
			device.releasePlayBack();

			// Keeps the existing buffer length instead of asking the device again.
			nbFrames = buffer[0].length;
			int nbBuffers = device.preferredNumberOfBuffers();

			try {
				// The sample rate is rounded to the nearest integer, for example 44099.6 becomes
				// 44100.
				device.requestPlayBack(0, audioFile.getNbChannels(), (int) (audioFile.getSampleRate() + 0.5f), nbFrames,
						nbBuffers);
			} catch (AudioException ex) {
				Debug.error("Failed to open audio device: {0}", ex);
				transport.setPlayState(PlayState.STOP);
			}
		}
	}

	/**
	 * Move the playback cursor to a new position.
	 * 
	 * If playback is paused or the seek is immediate, the audio device is reset and the position is applied at once.
	 * 
	 * Otherwise the seek is deferred until the next playback write.
	 * 
	 * @param newPosition
	 *            the new frame position
	 * @param immediate
	 *            if true the seek is applied even during playback, otherwise the application is postponed
	 */
	public synchronized void seek(long newPosition, boolean immediate) {
		// run() calls seek before it assigns device, so here the positions are only recorded.
		if (device == null) {
			currentPosition = newPosition;
			logicalPosition = newPosition;
		} else if (!paused && !immediate) {
			requestedNewPosition = newPosition;
		} else {
			// The disabled flag stops the cursor timer while the device is being reopened.
			disabled = true;
			resetAudioDevice();
			disabled = false;
			requestedNewPosition = -1;
			currentPosition = newPosition;
			logicalPosition = newPosition;
		}
	}

	/**
	 * If needed, apply a deferred seeking ({@link #seek(long, boolean) seek(timestamp, false)}).
	 * 
	 * Returns true is seeking has been applied (meaning correct position is {@link #currentPosition current position}).
	 * 
	 * @return true if a manual seek has been handled
	 */
	private synchronized boolean handleManualSeek() {
		// A value of -1 means no request is pending, so a negative position cannot be deferred.
		if (requestedNewPosition >= 0) {
			currentPosition = requestedNewPosition;
			logicalPosition = requestedNewPosition;
			requestedNewPosition = -1;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Change the playback destination position by given value.
	 * 
	 * Always immediate, it is assumed caller knows what he's doing.
	 * 
	 * Increments both {@link #currentPosition current position} and {@link #logicalPosition logical position}.
	 * Returns the new current position.
	 * 
	 * @param offset
	 *            frame count to add to current position
	 * @param logical
	 *            frame count to add to logical position
	 * @return new valid current playback position
	 */
	private synchronized long seekDelta(long offset, long logical) {
		// In play() the two counts can differ. For example, with nbFrames 512 and 100 frames read,
		// current advances by 100 and logical by 512, because the device plays the whole
		// zero-padded buffer.
		currentPosition += offset;
		logicalPosition += logical;
		return currentPosition;
	}

	/**
	 * Return the current playback position.
	 * 
	 * @return the current playback position
	 */
	private synchronized long getCurrentPosition() {
		return currentPosition;
	}

	/**
	 * Set the current playback position to -1.
	 */
	private synchronized void reset() {
		currentPosition = -1;
	}

	/**
	 * Get the logical position of the audio written to the device.
	 * 
	 * @return the position of the logical read
	 */
	private synchronized long getLogicalPosition() {
		return logicalPosition;
	}

	/**
	 * Compute the playback position. It corrects logicalPosition for audio backend buffering latency
	 * 
	 * @return the playback position
	 */
	private long getPlaybackPosition() {
		// Logical counts frames handed to the device. Subtracting the device buffer approximates
		// what is audible.
		long logicalPos = getLogicalPosition();
		long result = logicalPos - device.getPlayBufferSize();

		if (transport.isLooping()) {
			long startPos = transport.getLoopStartPosition();

			// The audible frame still belongs to the previous lap. For example, with start 1000,
			// stop 5000, logical 1500 and buffer 2048: -548 plus 4000 gives 3452.
			if (result < startPos && logicalPos >= startPos) {
				long stopPos = transport.getStopPosition();
				result += (stopPos - startPos);
			}
		}

		return result;
	}

	@Override
	public synchronized void start() {
		super.start();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				updatePlaybackPosition();
			}
		};

		int refreshRate = AwtTools.getScreenRefreshRate();

		if (refreshRate == 0) {
			refreshRate = CURSOR_UPDATE_DEFAULT_RATE;
		}

		// The period is the frame time, clamped to 5 to 100 ms. At 60 Hz it is 16 ms, and an
		// unknown rate gives 20 ms.
		int period = Math.max(5, Math.min(100, 1000 / refreshRate));
		// A daemon timer does not keep the JVM alive. It is cancelled when run() ends.
		timer = new Timer("Playback Cursor", true);
		timer.schedule(timerTask, period, period);
	}

	@Override
	public void run() {
		cursorUpdated = false;
		nbChannels = audioFile.getNbChannels();
		seek(transport.getStartPosition(), false);
		device = AudioIO.instance();

		try {
			nbFrames = device.preferredFrameSize();
			int nbBuffers = device.preferredNumberOfBuffers();
			buffer = new float[nbChannels][nbFrames];

			try {
				device.requestPlayBack(0, audioFile.getNbChannels(), (int) (audioFile.getSampleRate() + 0.5f), nbFrames,
						nbBuffers);
			} catch (AudioException ex) {
				Debug.error("Failed to open audio device: {0}", ex);
				transport.setPlayState(PlayState.STOP);
			}

			PlayState state = transport.getPlayState();
			PlayState prevState = state;
			audioFile.getSelection().setPlaybackPaused(state == PlayState.PAUSE);
			audioFile.getSelection().setPlaybackPosition(getPlaybackPosition());

			while (state != PlayState.STOP) {
				if (state == PlayState.PAUSE) {
					pause();
				} else if (transport.isLooping()) {
					playLoop();
				} else {
					play();
				}

				state = transport.getPlayState();

				// The selection is told about pause only when the state changes.
				if (state != prevState) {
					audioFile.getSelection().setPlaybackPaused(state == PlayState.PAUSE);
				}

				prevState = state;
				playbackPositionChanged(getPlaybackPosition());
			}
		} catch (AudioException ex) {
			Debug.error("Failed to play audio", ex);
			transport.setPlayState(PlayState.STOP);
		} catch (IllegalArgumentException ex) {
			Debug.error("Failed to play audio", ex);
			transport.setPlayState(PlayState.STOP);
		} catch (IOException ex) {
			Debug.error("Failed to read audio", ex);
			transport.setPlayState(PlayState.STOP);
		} finally {
			// The timer is cancelled first, so it cannot move the cursor after the position is
			// cleared.
			timer.cancel();
			reset();
			device.releasePlayBack();

			SelectionInfo selInfo = audioFile.getSelection();
			// When play() already moved the cursor back at the end, that position is kept.
			if (!cursorUpdated) {
				selInfo.setCursorPosition(selInfo.getPlaybackPosition());
			}

			// A position of -1 tells the selection that playback is over.
			selInfo.setPlaybackPosition(-1);
		}
	}

	/**
	 * Pause audio playback.
	 * 
	 * @throws AudioException
	 */
	private void pause() throws AudioException {
		paused = true;

		// When the device cannot pause itself, silence keeps it fed. The buffer is zeroed once per
		// pause thanks to isBufferZero.
		if (device.setPaused(true)) {
			// The device pauses by itself, so just wait a little
			ThreadUtils.sleep(20);
		} else {
			if (!isBufferZero) {
				for (int chan = 0; chan < nbChannels; chan++) {
					Arrays.fill(buffer[chan], 0.0f);
				}

				isBufferZero = true;
			}

			synchronized (device) {
				device.play(buffer);
			}

			// Applies a deferred seek that was requested just before pausing.
			handleManualSeek();
		}
	}

	/**
	 * Write into the audio output buffer at the current position.
	 * 
	 * @throws AudioException
	 * @throws IOException
	 */
	private void play() throws AudioException, IOException {
		if (paused) {
			device.setPaused(false);
			paused = false;
		}

		// The buffer is about to hold audio, so the next pause must zero it again.
		isBufferZero = false;
		long currentPosition = getCurrentPosition();
		long stopPosition = transport.getStopPosition();
		int read, amount = (int) Math.min(nbFrames, stopPosition - currentPosition);

		// At the stop position, draining lets the tail be heard. The cursor then returns to the
		// start, and cursorUpdated keeps the finally block from overwriting it.
		if (amount <= 0) {
			device.drain();
			transport.setPlayState(PlayState.STOP);
			SelectionInfo selInfo = audioFile.getSelection();
			selInfo.setCursorPosition(transport.getStartPosition());
			cursorUpdated = true;
			return;
		}

		boolean locked = lockRead();

		// When another holder has the read lock, a full buffer of silence is played instead of
		// blocking, and the positions still advance.
		if (!locked) {
			for (int c = 0; c < buffer.length; c++) {
				Arrays.fill(buffer[c], 0.0f);
			}

			read = nbFrames;
		} else {
			try {
				read = audioFile.getData().read(null, currentPosition, buffer, nbFrames);
			} finally {
				unlockRead();
			}
		}

		amount = Math.min(amount, read);

		// When nothing can be read, playback stops without draining.
		if (amount <= 0) {
			transport.setPlayState(PlayState.STOP);
			SelectionInfo selInfo = audioFile.getSelection();
			selInfo.setCursorPosition(transport.getStartPosition());
			cursorUpdated = true;
			return;
		}

		// Zeroes the tail so samples left from the previous buffer are not played.
		if (amount < nbFrames) {
			for (int chan = 0; chan < nbChannels; chan++) {
				Arrays.fill(buffer[chan], amount, nbFrames, 0.0f);
			}
		}

		synchronized (device) {
			device.play(buffer);
		}

		// A deferred seek replaces the normal advance.
		if (!handleManualSeek()) {
			seekDelta(amount, nbFrames);
		}
	}

	/**
	 * Play with loop.
	 * 
	 * @throws AudioException
	 * @throws IOException
	 */
	private void playLoop() throws AudioException, IOException {
		if (paused) {
			device.setPaused(false);
			paused = false;
		}

		isBufferZero = false;
		// Fills one buffer in pieces across the loop end. For example, with 512 frames and 200
		// before stop, 200 frames come from the end and 312 from the loop start.
		int remaining = nbFrames, offset = 0;

		while (remaining > 0) {
			int amount;
			long currentPosition = getCurrentPosition();
			long stopPosition = transport.getStopPosition();
			amount = (int) Math.min(remaining, stopPosition - currentPosition);

			if (amount > 0) {
				boolean locked = lockRead();

				if (!locked) {
					for (int c = 0; c < buffer.length; c++) {
						Arrays.fill(buffer[c], offset, offset + amount, 0.0f);
					}
				} else {
					try {
						for (int chan = 0; chan < nbChannels; chan++) {
							IFloatFile channel = audioFile.getData().getChannel(chan, true);
							int read = channel.read(currentPosition, buffer[chan], offset, amount);

							if (read < amount) {
								Arrays.fill(buffer[chan], offset + read, offset + amount, 0.0f);
							}
						}
					} finally {
						unlockRead();
					}
				}
			} else {
				amount = 0;
			}

			remaining -= amount;
			offset += amount;

			if (!handleManualSeek()) {
				// Both positions advance equally here, because no padding is counted.
				seekDelta(amount, amount);
			}

			currentPosition = getCurrentPosition();

			if (currentPosition >= stopPosition) {
				currentPosition = transport.getLoopStartPosition();

				// An invalid loop start falls back to the start position.
				if (currentPosition < 0 || currentPosition >= stopPosition) {
					currentPosition = transport.getStartPosition();
				}

				// During playback this seek is deferred. The next pass reads 0 frames, and
				// handleManualSeek then applies the wrap.
				seek(currentPosition, false);
			}
		}

		synchronized (device) {
			device.play(buffer);
		}
	}

	private boolean lockRead() {
		try {
			// A null owner is taken as the lock being granted.
			String owner = audioFile.lockRead("Player", false, null);

			if (owner == null) {
				return true;
			} else {
				return false;
			}
		} catch (OperationAbortedException ex) {
			throw new RuntimeException(ex);
		}
	}

	private void unlockRead() {
		audioFile.unlockRead("Player");
	}

	/**
	 * Stores the base the cursor timer interpolates from. While paused the timer skips updates, so
	 * the position is set here.
	 */
	private void playbackPositionChanged(long newPosition) {
		// Record position and time for the cursor timer.
		synchronized (lock) {
			prevPos = newPosition;
			prevTime = System.currentTimeMillis();
		}

		if (paused) {
			audioFile.getSelection().setPlaybackPosition(newPosition);
		}
	}

	/**
	 * Moves the cursor.
	 */
	private void updatePlaybackPosition() {
		if (!paused && !disabled) {
			long elapsed, basePos;
			synchronized (lock) {
				elapsed = System.currentTimeMillis() - prevTime;
				basePos = prevPos;
			}

			if (basePos < 0) {
				return;
			}

			// Extrapolates from the last write. For example, 20 ms at 44100 Hz gives 882 frames.
			long offset = (long) (sampleRate * elapsed / 1000);
			audioFile.getSelection().setPlaybackPosition(basePos + offset);
		}
	}

	public AudioFile getAudioFile() {
		return audioFile;
	}
}
