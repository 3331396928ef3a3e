/*
 * Process-wide singleton that lets playback and capture share one audio device. Each request
 * stores its side's channels, and the frame count, buffer count and rate must match what the other
 * side already set. The device is opened lazily by setup on the first record, play or setPaused
 * call after any request, because getDevice clears the initialized flag. Releasing both sides
 * resets the shared configuration, closes the device and restores normal priority on the calling
 * thread.
 */
package org.welrano.common.audio.device;

import ch.tachyon.tunnel.utils.Debug;

public class AudioIO {

	/**
	 * A channel count of 0 means that side is not requested. Zero for frames, buffers or rate
	 * means unset, so the next request may choose any value.
	 */
	private int playDeviceNum = 0;
	private int nbPlayChans = 0;
	private int recordDeviceNum = 0;
	private int nbRecordChans = 0;
	private int rate = 0;
	private int nbFrames = 0;
	private int nbBuffers = 0;
	private IAudioDevice device = null;
	/**
	 * When false, the next I/O call runs setup with the combined configuration of both sides.
	 */
	private boolean isInitialized = false;
	private float[] buffer = null;

	private static AudioIO instance = null;

	private AudioIO() {
	}

	public static synchronized AudioIO instance() {
		if (instance == null) {
			instance = new AudioIO();
		}
		return instance;
	}
	
	private IAudioDevice getDevice() {
		if (device == null) {
			device = new JavaSoundDevice();
		}
		// Every call clears the initialized flag, so a request that ends here forces setup to
		// reopen the device with both sides' settings.
		isInitialized = false;
		return device;
	}

	/**
	 * Returns an existing device without forcing a new setup; the preference queries use it so
	 * they do not disturb an open configuration.
	 */
	private IAudioDevice getDevice0() {
		if (device != null) {
			return device;
		}
		return getDevice();
	}

	public int preferredFrameSize() {
		return getDevice0().preferredFrameSize();
	}

	public int preferredNumberOfBuffers() {
		return getDevice0().preferredNumberOfBuffers();
	}

	private void flush() {
		// Nothing is closed while either side is still held. Once both are released, the device is
		// set up with zeros and then dropped, so the next request creates a fresh one.
		if (nbPlayChans == 0 && nbRecordChans == 0) {
			nbFrames = 0;
			nbBuffers = 0;
			rate = 0;
			if (device != null) {
				try {
					device.setup(0, 0, 0, 0, 0, 0, 0);
				} catch (AudioException ex) {
					ex.printStackTrace();
					Debug.error("Failed to close audio device: {0}", new Object[] { ex.getMessage() });
				}
				Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
				device = null;
			}
		}
	}

	public boolean isRecording() {
		if (nbRecordChans > 0) {
			return true;
		}
		return false;
	}

	public boolean isPlaying() {
		if (nbPlayChans > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Request playback device with configuration, or raise an
	 * AudioException. Release with releasePlayBack().
	 * 
	 * @param deviceNum
	 * @param nbChans
	 * @param rate
	 * @param nbFrames
	 * @throws AudioException
	 */
	public void requestPlayBack(int deviceNum, int nbChans, int rate,
			int nbFrames, int nbBuffers) throws AudioException {
		// A repeated request while playback is held is ignored, even if its settings differ.
		if (nbPlayChans > 0) {
			return;
		}
		// Negative values select the device's preferred frame and buffer counts.
		if (nbFrames < 0) {
			nbFrames = getDevice().preferredFrameSize();
		}
		if (nbBuffers < 0) {
			nbBuffers = getDevice().preferredNumberOfBuffers();
		}
		// Example: if capture already set 512 frames and playback asks for 1024, this throws; if
		// the stored value is 0, any value is accepted.
		if (this.nbFrames != 0 && this.nbFrames != nbFrames) {
			throw new AudioException("Capture buffer size {0} != Playback buffer size {1}", this.nbFrames, nbFrames);
		}
		if (this.nbBuffers != 0 && this.nbBuffers != nbBuffers) {
			throw new AudioException("Capture buffers {0} != Playback buffers {1}", this.nbBuffers, nbBuffers);
		}
		if (this.rate != 0 && this.rate != rate) {
			throw new AudioException("Capture rate {0} != Playback rate {1}", this.rate, rate);
		}
		playDeviceNum = deviceNum;
		nbPlayChans = nbChans;
		this.nbFrames = nbFrames;
		this.nbBuffers = nbBuffers;
		this.rate = rate;
		Debug.debug("Request playback {0} {1} {2} {3}", new Object[] { deviceNum, nbChans, rate, nbFrames });
		// Besides the check, this call clears the initialized flag so that the new playback
		// settings reach the device on the next I/O call.
		if (getDevice() == null) {
			throw new AudioException("Cannot open audio playback {0} {1} {2}", nbChans, rate, nbFrames);
		}
	}

	/**
	 * Request capture device with configuration, or raise an
	 * AudioException. Release with releaseCapture().
	 * 
	 * @param deviceNum
	 * @param nbChans
	 * @param rate
	 * @param nbFrames
	 * @throws AudioException
	 */
	public void requestCapture(int deviceNum, int nbChans, int rate,
			int nbFrames, int nbBuffers) throws AudioException {
		if (nbRecordChans > 0) {
			return;
		}
		if (nbFrames < 0) {
			nbFrames = getDevice().preferredFrameSize();
		}
		if (nbBuffers < 0) {
			nbBuffers = getDevice().preferredNumberOfBuffers();
		}
		if (this.nbFrames != 0 && this.nbFrames != nbFrames) {
			// Here the stored value belongs to playback, so the placeholders are swapped: {0} is
			// the stored value and {1} the new capture value.
			throw new AudioException("Capture buffer size {1} != Playback buffer size {0}", this.nbFrames, nbFrames);
		}
		if (this.nbBuffers != 0 && this.nbBuffers != nbBuffers) {
			throw new AudioException("Capture buffers {1} != Playback buffers {0}", this.nbBuffers, nbBuffers);
		}
		if (this.rate != 0 && this.rate != rate) {
			throw new AudioException("Capture rate {1} != Playback rate {0}", this.rate, rate);
		}
		recordDeviceNum = deviceNum;
		nbRecordChans = nbChans;
		this.nbFrames = nbFrames;
		this.nbBuffers = nbBuffers;
		this.rate = rate;
		Debug.debug("Request capture {0} {1} {2} {3}", new Object[] { deviceNum, nbChans, rate, nbFrames });
		if (getDevice() == null) {
			throw new AudioException("Cannot open audio capture {0} {1} {2}", nbChans, rate, nbFrames);
		}
	}

	private void setup() throws AudioException {
		if (nbRecordChans != 0 || nbPlayChans != 0) {
			// The calling thread's priority is raised while any side is active; flush lowers it
			// again.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		}
		device.setup(recordDeviceNum, nbRecordChans, playDeviceNum,
				nbPlayChans, rate, nbFrames, nbBuffers);
		// Sized for the larger channel count so that it can serve both interleaving for play and
		// deinterleaving for record. Example: 1024 frames with 2 play channels and 1 record
		// channel gives 2048 floats.
		buffer = new float[nbFrames * Math.max(nbPlayChans, nbRecordChans)];
		isInitialized = true;
	}

	/**
	 * Receive samples from capture device as interleaved normalized floats.
	 * @throws AudioException 
	 */
	public boolean record(float[] samples, int offset, int count)
			throws AudioException {
		if (!isInitialized) {
			setup();
		}
		return device.recordBuffer(samples, offset, count);
	}

	public boolean record(float[][] target)
			throws AudioException {
		if (!isInitialized) {
			setup();
		}
		// Interleaved layout: frame i of channel c sits at i * channels + c. With 2 channels,
		// buffer[5] is frame 2 of channel 1.
		boolean result = device.recordBuffer(buffer, 0, nbFrames * nbRecordChans);
		for (int chan = 0; chan < nbRecordChans; ++chan) {
			for (int i = 0; i < nbFrames; ++i) {
				target[chan][i] = buffer[i * nbRecordChans + chan];
			}
		}
		return result;
	}

	public boolean play(float[] samples, int offset, int count)
			throws AudioException {
		if (!isInitialized) {
			setup();
		}
		return device.playBuffer(samples, offset, count);
	}

	public boolean play(float[][] samples)
			throws AudioException {
		if (!isInitialized) {
			setup();
		}
		// This is the reverse of the layout in record: each channel's frames are spread into the
		// shared scratch buffer before one device write.
		for (int chan = 0; chan < nbPlayChans; ++chan) {
			for (int i = 0; i < nbFrames; ++i) {
				buffer[i * nbPlayChans + chan] = samples[chan][i];
			}
		}
		return device.playBuffer(buffer, 0, nbFrames * nbPlayChans);
	}

	public boolean setPaused(boolean paused) throws AudioException {
		if (!isInitialized) {
			setup();
		}
		return device.setPaused(paused);
	}
	
	public int getPlayBufferSize() {
		// Returns -1 when no playback is requested and 0 before the device is set up. Otherwise it
		// divides the device's size by the number of playback channels.
		if (nbPlayChans <= 0) {
			return -1;
		}
		if (!isInitialized) {
			return 0;
		}
		return device.getPlayBufferSize() / nbPlayChans;
	}
	
	public int getRecordBufferSize() {
		if (nbRecordChans <= 0) {
			return -1;
		}
		if (!isInitialized) {
			return 0;
		}
		return device.getRecordBufferSize() / nbRecordChans;
	}
	
	public void drain() {
		// Requires a device to exist, that is, after a request and before both sides are released.
		device.drain();
	}
	
	/**
	 * The device is only closed if capture has also been released.
	 */
	public void releasePlayBack() {
		playDeviceNum = 0;
		nbPlayChans = 0;
		flush();
	}
	
	public void releaseCapture() {
		recordDeviceNum = 0;
		nbRecordChans = 0;
		flush();
	}

}
