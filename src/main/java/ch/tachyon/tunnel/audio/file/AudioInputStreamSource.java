/*
 * Adapts a Java Sound AudioInputStream into float sample blocks split by channel. The constructor
 * first has AudioSystem convert the stream to linear PCM: signed, 8-bit unsigned or float. It then
 * checks the resulting format and picks an AudioEncodingType that matches its sample size, sign
 * and byte order. Each readSamples call fills a reusable byte buffer with as many interleaved
 * frames as the caller's arrays hold, decodes them to floats, and deinterleaves them into one
 * array per channel. Reaching the end of the stream closes it, after which reads return 0 frames.
 */
package ch.tachyon.tunnel.audio.file;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.utils.IOUtils;
import org.welrano.common.utils.OperationAbortedException;

import java.io.Closeable;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.tritonus.share.sampled.Encodings;
import org.welrano.common.audio.IMultiChannelAudioSource;

/**
 * Converts a regular {@link AudioInputStream} to an
 * {@link IMultiChanAudioSource}
 * 
 */
public class AudioInputStreamSource implements IMultiChanAudioSource, IMultiChannelAudioSource, Closeable {

    private final AudioInputStream stream;
    private final AudioFormat format;
    private final int nbChannels;
    private final boolean bigEndian;
    private final int bitsPerSample;
    private final boolean unsigned;
    private final int scale;
    private final AudioEncodingType encoding;

    private byte[] buffer;
    private float[] samples;
    private boolean closed = false;

    public AudioInputStreamSource(AudioInputStream stream) {
        // Conversion happens before any check, so every check below sees the converted format, not
        // the caller's.
        stream = convertToLinear(stream);
        this.stream = stream;
        this.format = stream.getFormat();

        this.nbChannels = format.getChannels();
        if (nbChannels == -1) throw new IllegalArgumentException(
                "Number of channels is not specified");
        this.bigEndian = format.isBigEndian();
        // An unspecified sample size (-1) is taken as 16 bits, the same default convertToLinear
        // uses for its target.
        if (format.getSampleSizeInBits() == -1)
            this.bitsPerSample = 16;
        else
            this.bitsPerSample = format.getSampleSizeInBits();

        if (format.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED))
            unsigned = false;
        else if (format.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED))
            unsigned = true;
        else if (format.getEncoding().equals(Encodings.PCM_FLOAT))
            unsigned = false;
        else
            throw new IllegalArgumentException("Unsupported encoding: "
                    + format.getEncoding());
        // Only 8-bit data may be unsigned; 16-bit PCM_UNSIGNED, for example, is rejected here.
        if (unsigned && bitsPerSample != 8)
            throw new IllegalArgumentException(
                    "Unsigned format not supported for bits per sample of "
                            + bitsPerSample);

        // Bytes per sample, rounded up: 8 bits give 1, 16 give 2, 24 give 3.
        this.scale = (bitsPerSample + 7) / 8;
        if (format.getEncoding().equals(Encodings.PCM_FLOAT)) {
            if (bitsPerSample == 64) {
                encoding = bigEndian ? AudioEncodingType.ENC_DOUBLE_BE
                        : AudioEncodingType.ENC_DOUBLE_LE;
            } else {
                encoding = bigEndian ? AudioEncodingType.ENC_FLOAT_BE
                        : AudioEncodingType.ENC_FLOAT_LE;
            }
        } else if (bitsPerSample == 8)
            encoding = unsigned ? AudioEncodingType.ENC_8BIT_U
                    : AudioEncodingType.ENC_8BIT_S;
        else if (bitsPerSample == 16) {
            encoding = bigEndian ? AudioEncodingType.ENC_16BIT_BE
                    : AudioEncodingType.ENC_16BIT_LE;
        } else if (bitsPerSample == 24) {
            encoding = bigEndian ? AudioEncodingType.ENC_24BIT_BE
                    : AudioEncodingType.ENC_24BIT_LE;
        } else if (bitsPerSample == 32) {
            encoding = bigEndian ? AudioEncodingType.ENC_32BIT_BE
                    : AudioEncodingType.ENC_32BIT_LE;
        } else
            throw new IllegalArgumentException("Unsupported bits per sample: "
                    + bitsPerSample);
    }

    /**
     * Keeps rate, channels, sample size and byte order but forces a linear encoding: PCM_UNSIGNED
     * only for 8-bit unsigned input, PCM_FLOAT kept, PCM_SIGNED otherwise. Frame size is channels
     * times bytes per sample, so stereo with an unspecified size becomes 16-bit with 4-byte
     * frames. AudioSystem throws if it has no converter for this pair.
     */
    private static AudioInputStream convertToLinear(AudioInputStream stream) {
        AudioFormat format = stream.getFormat();
        AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
        if (format.getSampleSizeInBits() == 8
                && format.getEncoding()
                        .equals(AudioFormat.Encoding.PCM_UNSIGNED))
            encoding = AudioFormat.Encoding.PCM_UNSIGNED;
        else if (format.getEncoding().equals(Encodings.PCM_FLOAT))
            encoding = Encodings.PCM_FLOAT;

        int bitsPerSample = format.getSampleSizeInBits();
        if (bitsPerSample == -1)
            bitsPerSample = 16;

        AudioFormat targetFormat = new AudioFormat(
                encoding,
                format.getSampleRate(),
                bitsPerSample,
                format.getChannels(),
                format.getChannels() * bitsPerSample / 8,
                format.getSampleRate(),
                format.isBigEndian());

        stream = AudioSystem.getAudioInputStream(targetFormat, stream);

        return stream;
    }

    public AudioFormat getAudioFormat() {
        return new AudioFormat(format.getSampleRate(),
                format.getSampleSizeInBits(), format.getChannels(), true, false);
    }

    /**
     * Every target array is taken to have the length of target[0], which sets the frames
     * requested; the byte and float buffers only grow and are kept between calls.
     */
    public int readSamples(float[][] target) {
        if (target.length != nbChannels)
            throw new IllegalArgumentException(
                    "Number fo channels does not match");
        int chanLength = target[0].length;
        int fullLength = chanLength * nbChannels;

        // For 2 channels of 1024 frames at 16 bits, this gives 2048 samples and 4096 bytes.
        int bLength = fullLength * scale;
        if (buffer == null || buffer.length < bLength)
            buffer = new byte[bLength];
        if (samples == null || samples.length < fullLength)
            samples = new float[fullLength];

        try {
            int amount = 0;
            // A single read may return fewer bytes than asked, so reading repeats until the buffer
            // is full; a negative count means end of stream.
            while (amount < bLength && !closed) {
                int read = stream.read(buffer, amount, bLength - amount);
                if (read < 0) {
                    closed = true;
                    stream.close();
                    break;
                }
                amount += read;
            }
            assert amount % (scale * nbChannels) == 0;
            // Converts the bytes actually read back to frames. If the stream ended after 1000 of
            // those 4096 bytes, this gives 500 samples and 250 frames per channel, and only those
            // are written into target.
            fullLength = amount / scale;
            chanLength = fullLength / nbChannels;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } catch (OperationAbortedException ex) {
            // The stream is closed at most once, and the abort still reaches the caller.
            if (!closed) {
                closed = true;
                IOUtils.close(stream);
            }
            throw ex;
        }

        encoding.decode(buffer, samples, fullLength);
        decodeChannels(samples, target, chanLength);

        return chanLength;
    }

    public int getSamples(float[][] target) {
        return readSamples(target);
    }

    private void decodeChannels(float[] samples, float[][] target,
            int chanLength) {
        // Interleaved data is frame by frame: sample i of channel c sits at i * nbChannels + c.
        // Mono needs no reordering.
        if (nbChannels != 1) {
            for (int chan = 0; chan < nbChannels; chan++)
                for (int i = 0; i < chanLength; i++) {
                    target[chan][i] = samples[i * nbChannels + chan];
                }
        } else {
            System.arraycopy(samples, 0, target[0], 0, chanLength);
        }
    }

    public int getNbChannels() {
        return nbChannels;
    }

    @Override
    public void close() throws IOException {
        // The flag makes closing idempotent and also stops readSamples from reading further.
        if (!closed) {
            closed = true;
            stream.close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
    }
}
