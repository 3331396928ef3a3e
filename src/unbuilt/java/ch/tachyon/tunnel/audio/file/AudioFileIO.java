package ch.tachyon.tunnel.audio.file;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.utils.IOUtils;
import ch.tachyon.tunnel.utils.IProgressMonitor;
import ch.tachyon.tunnel.utils.OperationAbortedException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Utility class for handling audio I/O
 */
public class AudioFileIO {

    /**
     * Create an AudioSource for reading an audio file
     * 
     * @param file
     *            the file to read
     * @return an audio source for reading the file
     */
    public static IMultiChanAudioSource createAudioSource(File file) throws IOException,
            UnsupportedAudioFileException {
        InputStream fileInput = new RandomFileInputStream(file);
        boolean opened = false;
        try {
            // Only the file name is passed on; its extension selects the registered reader.
            IMultiChanAudioSource result = createAudioSource(file.getName(), fileInput);
            opened = true;
            return result;
        } finally {
            if (!opened) closeQuietly(fileInput);
        }
    }

    /**
     * Create an AudioSource for reading an audio file
     * 
     * @param file
     *            the file to read
     * @param progress
     *            called while reading the file
     * @return an audio source for reading the file
     */
    public static IMultiChanAudioSource createAudioSource(File file, IProgressMonitor progress)
            throws IOException, UnsupportedAudioFileException {
        InputStream fileInput = new RandomFileInputStream(file, progress);
        boolean opened = false;
        try {
            IMultiChanAudioSource result = createAudioSource(file.getName(), fileInput);
            opened = true;
            return result;
        } finally {
            if (!opened) closeQuietly(fileInput);
        }
    }

    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException ignored) {
            // The original failure is the one reported to the caller.
        }
    }

    public static IMultiChanAudioSource createAudioSource(String fileName, InputStream fileInput)
            throws IOException, UnsupportedAudioFileException {
        AudioFileTypes aft = AudioFileTypes.instance();
        AudioInputStream audioInput = aft.getAudioInputStream(fileName, fileInput);
        return new AudioInputStreamSource(audioInput);
    }

    /**
     * Write the audio source to a file
     * 
     * @param audioSource
     *            the audio source that is being saved
     * @param outputFile
     *            the file to save to
     * @param saveFormat
     *            the format of the future file
     * @param progress
     *            called while writing the file
     */
    public static void saveAudioFile(IMultiChanAudioSource audioSource, File outputFile,
            AudioFileFormat saveFormat, IProgressMonitor progress) throws IOException {
        // An unspecified frame length is passed through unchanged when writing to a file.
        AudioInputStream input = AudioSourceInputStream.createAudioInputStream(audioSource, saveFormat
                .getFormat(), progress, saveFormat.getFrameLength());
        try {
            AudioFileTypes.write(input, saveFormat.getType(), outputFile);
        } finally {
            // The audio source is closed even when writing fails, and before the input stream
            // wrapping it.
            IOUtils.close(audioSource);
            input.close();
        }
    }

    /**
     * Write the audio source to a stream
     * 
     * @param audioSource
     *            the audio source that is being saved
     * @param target
     *            the target stream to save to
     * @param saveFormat
     *            the format of the future file
     * @param progress
     *            called while writing the file
     */
    public static void saveAudioFile(IMultiChanAudioSource audioSource, OutputStream target,
            AudioFileFormat saveFormat, IProgressMonitor progress) throws IOException,
            OperationAbortedException {
        // Only AU may be written to a stream without a known frame length. Every other type is
        // rejected here, before any source stream is created.
        if (saveFormat.getFrameLength() == AudioSystem.NOT_SPECIFIED
                && !saveFormat.getType().equals(AudioFileFormat.Type.AU)) {
            throw new IllegalArgumentException("Writing to a stream with unspecified length is not allowed");
        }

        // The AudioSourceInputStream is kept in its own variable so that an abort can be queried
        // after writing.
        AudioSourceInputStream source = AudioSourceInputStream.createAudioSourceInputStream(audioSource,
                saveFormat.getFormat(), progress, saveFormat.getFrameLength());
        AudioInputStream input = new AudioInputStream(source, saveFormat.getFormat(), saveFormat
                .getFrameLength());
        try {
            AudioFileTypes.write(input, saveFormat.getType(), target);
        } finally {
            IOUtils.close(audioSource);
            // The caller's target stream is always closed here, whether or not writing succeeds.
            target.close();
            input.close();
        }
        // A recorded abort is rethrown only after everything has been closed, and only if write
        // itself returned normally.
        OperationAbortedException abortion = source.aborted();
        if (abortion != null) throw abortion;
    }

    public static void close(Object streamWrapper) throws IOException {
        // Null and non-Closeable objects are silently ignored.
        if (streamWrapper instanceof Closeable) ((Closeable) streamWrapper).close();
    }
}
