package ch.tachyon.tunnel.audio.file;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.utils.IOUtils;
import org.welrano.common.io.RandomFileInputStream;
import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

/** Class to open and write audio file.
 * Reading uses the file readers registered in {@link AudioFileTypes}, locking around those that are not thread safe. */
public class AudioFileIO
{
    /** Open a new {@link IMultiChanAudioSource} instance from the given file, with data loaded on demand.
     * @param file the audio file to load. */
    public static IMultiChanAudioSource createAudioSource(File file) throws IOException, UnsupportedAudioFileException
    {
        InputStream input = new RandomFileInputStream(file);
        // getAudioInputStream use file name to search for correct service to use
        try
        {
            return createAudioSource(file.getName(), input);
        }
        catch (IOException | UnsupportedAudioFileException | RuntimeException e)
        {
            input.close();
            throw e;
        }
    }

    /** Open a new {@link IMultiChanAudioSource} instance from the given file, with data loaded on demand.
     * @param file the audio file to load.
     * @param progress a progress monitor allowing the operation to be aborted. */
    public static IMultiChanAudioSource createAudioSource(File file, IProgressMonitor progress) throws IOException, UnsupportedAudioFileException
    {
        InputStream input = new RandomFileInputStream(file, progress);
        // getAudioInputStream use file name to search for correct service to use
        try
        {
            return createAudioSource(file.getName(), input);
        }
        catch (IOException | UnsupportedAudioFileException | RuntimeException e)
        {
            input.close();
            throw e;
        }
    }

    /** Open a new {@link IMultiChanAudioSource} instance from the given input stream, with data loaded on demand.
     * @param fileName the name of the audio data, used to select the reader.
     * @param inputStream the audio data to load.
     *
     * @return the created audio source.
     */
    public static IMultiChanAudioSource createAudioSource(String fileName, InputStream inputStream) throws IOException, UnsupportedAudioFileException
    {
        AudioFileTypes aft = AudioFileTypes.instance();
        AudioInputStream ain = aft.getAudioInputStream(fileName, inputStream);
        return new AudioInputStreamSource(ain);
    }


    /**
     * Closes the source in every case, so the caller must not reuse it afterwards. The destination
     * file is written by the writer chosen in AudioFileTypes.write, not by AudioSystem.
     */
    public static void saveAudioFile(IMultiChanAudioSource source, File destination, AudioFileFormat saveFormat, IProgressMonitor progress) throws IOException
    {
        AudioInputStream exportStream = AudioSourceInputStream.createAudioInputStream(source, saveFormat.getFormat(), progress, saveFormat.getFrameLength());
        try
        {
            AudioFileTypes.write(exportStream, saveFormat.getType(), destination);
        }
        finally
        {
            IOUtils.close(source);
            exportStream.close();
        }
    }

    public static void saveAudioFile(IMultiChanAudioSource source, OutputStream destination, AudioFileFormat saveFormat, IProgressMonitor progress) throws IOException, OperationAbortedException
    {
        // On a stream, an unspecified frame length (-1) is accepted only for AU. Any other type
        // throws here, before the source is touched or closed.
        if (saveFormat.getFrameLength() == -1 && !saveFormat.getType().equals(AudioFileFormat.Type.AU)) {
            throw new IllegalArgumentException("Writing to a stream with unspecified length is not allowed");

        }
        AudioSourceInputStream inputStream = AudioSourceInputStream.createAudioSourceInputStream(source, saveFormat.getFormat(), progress, saveFormat.getFrameLength());
        AudioInputStream exportStream = new AudioInputStream(inputStream, saveFormat.getFormat(), saveFormat.getFrameLength());
        try
        {
            AudioFileTypes.write(exportStream, saveFormat.getType(), destination);
        }
        finally
        {
            IOUtils.close(source);
            // The caller's output stream is closed here as well, even when writing fails.
            destination.close();
            exportStream.close();
        }
        // An abort does not surface from the writer. The input stream records it, and it is
        // rethrown only after the source and both streams are closed, and only if write returned
        // normally.
        OperationAbortedException abortion = inputStream.aborted();
        if (abortion != null)
            throw abortion;
    }

    /**
     * Same length rule as the stream overload. The source stays open: the caller owns it and the
     * returned stream.
     */
    public static AudioInputStream createInputStream(IMultiChanAudioSource source, AudioFileFormat exportFormat, IProgressMonitor progress)
    {
        if (exportFormat.getFrameLength() == -1 && !exportFormat.getType().equals(AudioFileFormat.Type.AU)) {
            throw new IllegalArgumentException("Writing to a stream with unspecified length is not allowed");

        }
        AudioSourceInputStream inputStream = AudioSourceInputStream.createAudioSourceInputStream(source, exportFormat.getFormat(), progress, exportFormat.getFrameLength());
        AudioInputStream exportStream = new AudioInputStream(inputStream, exportFormat.getFormat(), exportFormat.getFrameLength());
        return exportStream;
    }

    /**
     * Objects that are not Closeable, including null, are silently ignored.
     */
    public static void close(Object streamWrapper) throws IOException
    {
        if (streamWrapper instanceof Closeable)
            ((Closeable)streamWrapper).close();
    }
}
