/*
 * Implements the audio device on javax.sound.sampled lines: setup closes whatever is open, then
 * opens a playback SourceDataLine and a capture TargetDataLine, each only if it has channels, both
 * in 16-bit signed little-endian PCM. recordBuffer and playBuffer convert between normalized
 * floats and two-byte samples through byte arrays that grow to the largest request and are reused
 * across calls. The played flag keeps the first write after setup from being reported as an
 * underrun.
 */
package org.welrano.common.audio.device;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * Audio device on the lines of javax.sound.sampled, in 16-bit signed little-endian PCM. Device
 * number 0 is the system default line; number n takes the line of the n-th mixer that offers one.
 */
public class JavaSoundDevice implements IAudioDevice {

    /**
     * Counts passed in are samples over all channels, so bytes = samples * 2.
     */
    private static final int BYTES_PER_SAMPLE = 2;

    private SourceDataLine playLine = null;
    private TargetDataLine recordLine = null;
    private byte[] playBytes = new byte[0];
    private byte[] recordBytes = new byte[0];
    private boolean played = false;

    public int preferredFrameSize() {
        return 1024;
    }

    public int preferredNumberOfBuffers() {
        return 4;
    }

    public void setup(int recordDeviceNum, int nbRecordChans, int playDeviceNum, int nbPlayChans, int rate,
            int nbFrames, int nbBuffers) throws AudioException {
        // Closing first means a failing or all-zero setup leaves no line from an earlier setup
        // open.
        close();
        try {
            if (nbPlayChans > 0) {
                AudioFormat format = new AudioFormat(rate, 16, nbPlayChans, true, false);
                playLine = (SourceDataLine) getLine(SourceDataLine.class, format, playDeviceNum);
                // The buffer size is in bytes: 1024 frames, 4 buffers and stereo (4-byte frames)
                // give 16384 bytes.
                playLine.open(format, nbFrames * nbBuffers * format.getFrameSize());
                playLine.start();
                // A fresh line starts empty, so it must not count as an underrun on the first
                // write.
                played = false;
            }
            if (nbRecordChans > 0) {
                AudioFormat format = new AudioFormat(rate, 16, nbRecordChans, true, false);
                recordLine = (TargetDataLine) getLine(TargetDataLine.class, format, recordDeviceNum);
                recordLine.open(format, nbFrames * nbBuffers * format.getFrameSize());
                recordLine.start();
            }
        } catch (AudioException ex) {
            // This also releases a playback line already opened when capture fails, leaving the
            // device fully closed.
            close();
            throw ex;
        } catch (LineUnavailableException ex) {
            close();
            throw new AudioException("Cannot open audio line: {0}", ex.getMessage());
        } catch (IllegalArgumentException ex) {
            close();
            throw new AudioException("Audio format not supported: {0}", ex.getMessage());
        }
    }

    private static Line getLine(Class<? extends DataLine> type, AudioFormat format, int deviceNum)
            throws LineUnavailableException, AudioException {
        DataLine.Info info = new DataLine.Info(type, format);
        // Number 0 takes the system default line without searching the mixers.
        if (deviceNum == 0) {
            return AudioSystem.getLine(info);
        }
        int count = 0;
        for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(mixerInfo);
            // count grows only for mixers that support the line, so deviceNum 2 takes the second
            // supporting mixer in getMixerInfo order.
            if (mixer.isLineSupported(info) && ++count == deviceNum) {
                return mixer.getLine(info);
            }
        }
        // Reached when fewer than deviceNum mixers support the line, and for negative numbers.
        throw new AudioException("No audio device {0} for {1}", deviceNum, format);
    }

    private void close() {
        if (playLine != null) {
            playLine.close();
            playLine = null;
        }
        if (recordLine != null) {
            recordLine.close();
            recordLine = null;
        }
    }

    public boolean recordBuffer(float[] samples, int offset, int count) throws AudioException {
        if (recordLine == null) {
            throw new AudioException("Audio capture is not open");
        }
        int nbBytes = count * BYTES_PER_SAMPLE;
        if (recordBytes.length < nbBytes) {
            recordBytes = new byte[nbBytes];
        }
        // A full capture buffer has been dropping samples since it filled up
        boolean overrun = recordLine.available() >= recordLine.getBufferSize();
        int read = 0;
        // The read stops early if the line gets closed, leaving stale bytes in the rest of
        // recordBytes.
        while (read < nbBytes && recordLine.isOpen()) {
            read += recordLine.read(recordBytes, read, nbBytes - read);
        }
        for (int i = 0; i < count; i++) {
            // The low byte is masked to unsigned while the high byte keeps its sign: bytes 0x00,
            // 0x80 give -32768, which becomes -1.0.
            int sample = (recordBytes[2 * i] & 0xFF) | (recordBytes[2 * i + 1] << 8);
            samples[offset + i] = sample / 32768f;
        }
        return !overrun;
    }

    public boolean playBuffer(float[] samples, int offset, int count) throws AudioException {
        if (playLine == null) {
            throw new AudioException("Audio playback is not open");
        }
        int nbBytes = count * BYTES_PER_SAMPLE;
        if (playBytes.length < nbBytes) {
            playBytes = new byte[nbBytes];
        }
        for (int i = 0; i < count; i++) {
            // Out-of-range values saturate instead of wrapping: 1.5 is clamped to 1 and becomes
            // 32767.
            float value = Math.max(-1f, Math.min(1f, samples[offset + i]));
            int sample = Math.round(value * 32767f);
            // Low byte first, matching the little-endian format.
            playBytes[2 * i] = (byte) sample;
            playBytes[2 * i + 1] = (byte) (sample >> 8);
        }
        // An empty queue after the first write means the line has run dry
        boolean underrun = played && playLine.isRunning() && playLine.available() >= playLine.getBufferSize();
        int written = 0;
        while (written < nbBytes && playLine.isOpen()) {
            written += playLine.write(playBytes, written, nbBytes - written);
        }
        played = true;
        return !underrun;
    }

    /**
     * The play line stops and starts again where it was; without playback there is nothing to
     * pause.
     */
    public boolean setPaused(boolean paused) throws AudioException {
        if (playLine == null) {
            return false;
        }
        if (paused) {
            playLine.stop();
        } else {
            playLine.start();
        }
        return true;
    }

    public int getPlayBufferSize() {
        if (playLine == null) {
            return 0;
        }
        // available() is the free space in bytes, so used bytes = buffer size - free: 16384 - 4096
        // = 12288 bytes, or 6144 samples.
        return (playLine.getBufferSize() - playLine.available()) / BYTES_PER_SAMPLE;
    }

    public int getRecordBufferSize() {
        if (recordLine == null) {
            return 0;
        }
        // Captured bytes not yet read, halved into samples.
        return recordLine.available() / BYTES_PER_SAMPLE;
    }

    public void drain() {
        if (playLine != null) {
            // Blocks until the queued samples have been played; without playback it returns at
            // once.
            playLine.drain();
        }
    }
}
