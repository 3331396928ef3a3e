package org.welrano.common.audio.device;

/**
 * A sound card seen as one playback and one capture direction sharing a rate and a buffer
 * configuration. Samples are interleaved normalized floats (-1 to 1).
 */
public interface IAudioDevice {

    /**
     * Number of frames per buffer the device works best with.
     */
    int preferredFrameSize();

    /**
     * Number of buffers the device works best with.
     */
    int preferredNumberOfBuffers();

    /**
     * Closes what is open, then opens capture and playback with the given number of channels each;
     * a direction with 0 channels stays closed, so all zeros closes the device.
     * 
     * @param nbFrames Frames per buffer
     * @param nbBuffers Buffers held by each direction
     */
    void setup(int recordDeviceNum, int nbRecordChans, int playDeviceNum, int nbPlayChans, int rate, int nbFrames,
            int nbBuffers) throws AudioException;

    /**
     * Reads captured samples, waiting until there are enough.
     * 
     * @return false if captured samples were lost since the last call (overrun)
     */
    boolean recordBuffer(float[] samples, int offset, int count) throws AudioException;

    /**
     * Queues samples for playback, waiting until there is room for them.
     * 
     * @return false if the playback ran out of samples before this call (underrun)
     */
    boolean playBuffer(float[] samples, int offset, int count) throws AudioException;

    /**
     * Pauses or resumes playback.
     * 
     * @return Whether the device pauses by itself; if not, the caller keeps it fed with silence
     */
    boolean setPaused(boolean paused) throws AudioException;

    /**
     * Number of samples (all channels) queued for playback and not heard yet.
     */
    int getPlayBufferSize();

    /**
     * Number of samples (all channels) captured and not read yet.
     */
    int getRecordBufferSize();

    /**
     * Waits until every queued sample has been played.
     */
    void drain();
}
