/*
 * Turns a pull source of per-channel float samples into an InputStream of encoded, interleaved
 * audio bytes. Whenever the byte buffer is used up, fillNextBuffer asks the source for up to 32768
 * frames, interleaves them and encodes them with the chosen AudioEncodingType; read then hands out
 * those bytes one at a time. An optional progress monitor is told the frame position at each
 * block. If it aborts, the abort is stored, later blocks are empty so the stream ends, and
 * aborted() returns it. The static factories pick the encoding from an AudioFormat and can wrap
 * the result as an AudioInputStream.
 */
package ch.tachyon.tunnel.audio.file;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.tritonus.share.sampled.Encodings;
import org.welrano.common.audio.IMultiChannelAudioSource;

/**
 * Reads samples from an {@link IMultiChanAudioSource} and returns them as
 * encoded bytes
 * 
 */
public class AudioSourceInputStream extends InputStream {

    private static final int BUFFER_SIZE = 32768;

    private final IMultiChanAudioSource source;
    private final AudioEncodingType encoding;

    private final float[][] samples;
    private final float[] channels;
    private final byte[] buffer;
    private final int nbChannels;
    private int bufferLength;
    private int bufferOffset;

    private final IProgressMonitor progress;
    private final long progressLength;
    private long progressOffset;
    private OperationAbortedException abortion;

    public AudioSourceInputStream(IMultiChanAudioSource source, int nbChannels,
            AudioEncodingType encoding, IProgressMonitor progress,
            long progressLength) {
        this.source = source;
        this.encoding = encoding;
        this.nbChannels = nbChannels;
        // One block holds BUFFER_SIZE frames, and both the per-channel arrays and the interleaved
        // array are sized from it.
        this.samples = new float[nbChannels][BUFFER_SIZE];
        this.channels = new float[BUFFER_SIZE * nbChannels];
        // blocks are multiples of number of channels
        this.buffer = new byte[BUFFER_SIZE * encoding.getBytesPerSample()
                * nbChannels];
        // Stereo 16-bit gives a 32768 * 2 * 2 = 131072-byte buffer. Starting with offset equal to
        // length makes the first read see a used-up but non-empty buffer and fill it, while a
        // length of 0 is kept to mean end of stream.
        this.bufferLength = buffer.length;
        this.bufferOffset = buffer.length;

        this.progress = progress;
        this.progressLength = progressLength;
    }

    @Override
    public int read() throws IOException {
        // Once a fill returned no frames, bufferLength stays 0 and every later call returns -1
        // without touching the source.
        if (bufferLength == 0)
            return -1; // EOF
        if (bufferOffset >= bufferLength) {
            fillNextBuffer();
            if (bufferLength == 0)
                return -1; // EOF
        }
        // Masking maps the signed byte to 0..255 as InputStream requires, so a data byte can never
        // be mistaken for -1.
        return buffer[bufferOffset++] & 0xFF;
    }

    private void fillNextBuffer() throws IOException {
        int nbFrames;
        // After an abort the source is no longer read, so the block is empty and the stream ends.
        if (abortion != null) {
            nbFrames = 0;
        } else
            nbFrames = source.readSamples(samples);
        // In a short block, the unused tail is zeroed. bufferLength covers the frames of each
        // block, so that only real frames are returned. For example, 1000 stereo frames at 16 bits
        // give 4000 bytes. This is the only place bufferLength changes.
        if (nbFrames < BUFFER_SIZE) {
            for (int chan = 0; chan < nbChannels; chan++)
                Arrays.fill(samples[chan], nbFrames, BUFFER_SIZE, 0);
        }
        bufferLength = nbFrames * encoding.getBytesPerSample() * nbChannels;
        bufferOffset = 0;
        encodeChannels(samples, channels, nbFrames);
        encoding.encode(channels, buffer, nbFrames * nbChannels);

        // The position reported is the frame count before this block. If the monitor throws the
        // abort exception, it is kept for aborted() and reporting stops.
        if (progress != null && abortion == null) {
            try {
                progress.setProgress(progressOffset, progressLength);
                progressOffset += nbFrames;
            } catch (OperationAbortedException ex) {
                abortion = ex;
            }
        }
    }

    /**
     * Perform interleaving of channels
     */
    private void encodeChannels(float[][] source, float[] target, int nbFrames) {
        // The loops run channel by channel but write frame-major positions: sample i of channel c
        // goes to i * nbChannels + c.
        if (nbChannels != 1) {
            for (int chan = 0; chan < nbChannels; chan++) {
                for (int i = 0; i < nbFrames; i++) {
                    target[i * nbChannels + chan] = source[chan][i];
                }
            }
        } else {
            System.arraycopy(source[0], 0, target, 0, nbFrames);
        }
    }

    /**
     * Returns and clears the abortion raised by the progress monitor, if any.
     */
    public OperationAbortedException aborted() {
        OperationAbortedException result = abortion;
        abortion = null;
        return result;
    }

    /**
     * progressLength doubles as the AudioInputStream length, which is counted in frames, the same
     * unit added to progressOffset.
     */
    public static AudioInputStream createAudioInputStream(
            IMultiChanAudioSource source, AudioFormat format,
            IProgressMonitor progress, long progressLength) {
        AudioSourceInputStream stream = createAudioSourceInputStream(source,
                format, progress, progressLength);
        return new AudioInputStream(stream, format, progressLength);
    }

    /**
     * The same for a source of the older type, whose read errors come out as runtime exceptions,
     * as AudioInputStreamSource does with its own.
     */
    public static AudioInputStream createAudioInputStream(
            final IMultiChannelAudioSource source, final AudioFormat format,
            IProgressMonitor progress, long progressLength) {
        return createAudioInputStream(new IMultiChanAudioSource() {
            public AudioFormat getAudioFormat() {
                return format;
            }

            public int readSamples(float[][] output) {
                try {
                    // Forwards each read to getSamples, while getAudioFormat reports the format
                    // passed in rather than asking the source.
                    return source.getSamples(output);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }, format, progress, progressLength);
    }

    /**
     * Chooses the encoder from encoding, sample size and byte order. Signed data is supported at
     * 8, 16, 24 and 32 bits and unsigned only at 8 bits. Float data uses the double encoder at 64
     * bits and the float encoder at any other size. Anything else, such as 20-bit signed, leaves
     * encoding null and throws. The channel count comes from the format.
     */
    public static AudioSourceInputStream createAudioSourceInputStream(
            IMultiChanAudioSource source, AudioFormat format,
            IProgressMonitor progress, long progressLength) {
        AudioEncodingType encoding = null;
        int bits = format.getSampleSizeInBits();
        boolean bigEndian = format.isBigEndian();
        if (format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED)) {
            if (bits == 8)
                encoding = AudioEncodingType.ENC_8BIT_S;
            else if (bits == 16)
                encoding = bigEndian ? AudioEncodingType.ENC_16BIT_BE
                        : AudioEncodingType.ENC_16BIT_LE;
            else if (bits == 24)
                encoding = bigEndian ? AudioEncodingType.ENC_24BIT_BE
                        : AudioEncodingType.ENC_24BIT_LE;
            else if (bits == 32)
                encoding = bigEndian ? AudioEncodingType.ENC_32BIT_BE
                        : AudioEncodingType.ENC_32BIT_LE;
        } else if (format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
            if (bits == 8)
                encoding = AudioEncodingType.ENC_8BIT_U;
        } else if (format.getEncoding().equals(Encodings.PCM_FLOAT)) {
            if (bits == 64)
                encoding = bigEndian ? AudioEncodingType.ENC_DOUBLE_BE
                        : AudioEncodingType.ENC_DOUBLE_LE;
            else
                encoding = bigEndian ? AudioEncodingType.ENC_FLOAT_BE
                        : AudioEncodingType.ENC_FLOAT_LE;
        }
        if (encoding == null)
            throw new UnsupportedOperationException(
                    "Unsupported audio format. "
                            + "Only PCM_SIGNED 8/16/24/32bit, PCM_UNSIGNED 8bit and PCM_FLOAT are supported");

        AudioSourceInputStream stream = new AudioSourceInputStream(source,
                format.getChannels(), encoding, progress, progressLength);
        return stream;
    }

}
