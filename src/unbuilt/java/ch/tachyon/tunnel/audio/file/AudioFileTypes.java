package ch.tachyon.tunnel.audio.file;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.IOUtils;
import ch.tachyon.tunnel.utils.Monitor;
import ch.tachyon.tunnel.utils.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFileFormat.Type;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;

import org.tritonus.sampled.file.AiffAudioFileWriter;
import org.tritonus.sampled.file.AuAudioFileWriter;
import org.tritonus.sampled.file.WaveAudioFileWriter;
import org.tritonus.share.sampled.Encodings;

/**
 * Utility class for reading and writing the kinds of sound file supported by the current platform.
 * <p />
 * File readers are registered per extension in service resources; the {@link AudioSystem} class is
 * used as a fallback for reading, and for writing types other than WAVE, AIFF/AIFC and AU.
 */
public class AudioFileTypes {
    private static final String SERVICE_RESOURCE = "META-INF/services/org.welrano.audio.file.FileReader";

    /**
     * Each thread gets its own instance, built using that thread's context class loader.
     */
    private static final ThreadLocal<AudioFileTypes> instances = new ThreadLocal<AudioFileTypes>();

    /**
     * These locks are static, so reads, and separately writes, are serialized across the instances
     * of all threads.
     */
    private static final Monitor readLock = new Monitor("JavaSound Reader SPI Lock");
    private static final Monitor writeLock = new Monitor("JavaSound Writer SPI Lock");

    /** Maps extensions to a priority list of FileReader class names str => [String] */
    private Map<String, Collection<String>> ext2fileReader = new HashMap<String, Collection<String>>();

    /** Maps a file extension to a file type; The key of this map are all supported file extensions */
    private Map<String, String> ext2Type = new LinkedHashMap<String, String>();

    /** Maps extensions to types that can be written */
    private Map<String, Type> ext2writeType = new LinkedHashMap<String, Type>();

    private AudioFileTypes() {}

    /**
     * Return the instance for the current thread, initialising it on first use
     */
    public static synchronized AudioFileTypes instance() {
        AudioFileTypes result = instances.get();
        if (result == null) {
            result = new AudioFileTypes();
            // The instance is stored before init runs, so a nested instance() call on the same
            // thread gets this instance instead of building another.
            instances.set(result);
            result.init();
        }
        return result;
    }

    protected void init() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        try {
            Enumeration<URL> metaInfs = cl.getResources(SERVICE_RESOURCE);
            while (metaInfs.hasMoreElements()) {
                URL metaInf = metaInfs.nextElement();
                // Properties is a hash table and loses the file's order. Capturing each put here
                // keeps that order, which sets both the loader priority for an extension and the
                // order of extensions.
                final Map<Object, Object> props = new LinkedHashMap<Object, Object>();
                Properties propParser = new Properties() {
                    @Override
                    public synchronized Object put(Object key, Object value) {
                        props.put(key, value);
                        return super.put(key, value);
                    }
                };
                try {
                    IOUtils.loadUtf8Properties(metaInf.openStream(), propParser);

                    for (Object key0 : props.keySet()) {
                        String key = (String) key0;
                        if (key.startsWith("loader.")) { // Loader
                            // The dot is kept, e.g. "loader.WAV" gives ".wav". A bare "loader."
                            // key is skipped by the check below.
                            String ext = key.substring("loader".length()).toLowerCase();
                            String className = (String) props.get(key);
                            if (className != null && !"".equals(className.trim())
                                    && !"".equals(ext.substring(1).trim())) {
                                try {
                                    // Initialize is false: this only checks that the class can be
                                    // found, without running its static initializer. Any failure,
                                    // including linkage errors, is logged and that loader is left
                                    // out.
                                    Class.forName(className, false, cl);
                                    Collection<String> classNames = ext2fileReader.get(ext);
                                    if (classNames == null) {
                                        classNames = new ArrayList<String>();
                                        ext2fileReader.put(ext, classNames);
                                    }
                                    // Resources are read in enumeration order, and each one
                                    // appends its loaders after those already registered.
                                    classNames.add(className);
                                } catch (Throwable ex) {
                                    Debug.warn("Cannot load JavaSound FileReader {0} for extension {1}",
                                            className, ext);
                                    Debug.warn(ex);
                                }
                            }
                        } else if (key.startsWith("type.")) { // file Type
                            // Same key form as for loaders, e.g. "type.flac" gives ".flac".
                            String ext = key.substring("type".length()).toLowerCase();
                            String type = (String) props.get(key);
                            if (type != null && !type.trim().equals("") && !ext.substring(1).trim().equals(""))
                                ext2Type.put(ext, type);
                        } // other keys are ignored
                    }
                } catch (IOException ex) {
                    Debug.warn(ex);
                } catch (Exception ex) {
                    Debug.error(ex);
                }
            }
        } catch (IOException ex) {
            Debug.warn(ex);
        }

        // Now build the types
        for (String ext : ext2fileReader.keySet()) {
            // An extension with a loader but no "type." entry gets its type from the extension
            // itself, e.g. ".flac" gives "FLAC".
            String type = ext2Type.get(ext);
            if (type == null) {
                type = ext.substring(1).toUpperCase();
                ext2Type.put(ext, type);
            }
        }

        // Remove extensions that have no loader defined
        for (Iterator<String> iter = ext2Type.keySet().iterator(); iter.hasNext();)
            if (!ext2fileReader.containsKey(iter.next())) iter.remove();

        // Read types that are always available
        if (!ext2Type.containsKey(".aiff")) ext2Type.put(".aiff", "AIFF/AIFC");
        // These are added after extensions without a loader have been removed, so these five stay
        // readable even with no registered loader. A type already set by a resource is kept.
        if (!ext2Type.containsKey(".aifc")) ext2Type.put(".aifc", "AIFF/AIFC");
        if (!ext2Type.containsKey(".aif")) ext2Type.put(".aif", "AIFF/AIFC");
        if (!ext2Type.containsKey(".wav")) ext2Type.put(".wav", "WAVE");
        if (!ext2Type.containsKey(".au")) ext2Type.put(".au", "AU");

        // Platform writer types come first in insertion order. Their extensions are normalized to
        // carry a leading dot.
        AudioFileFormat.Type[] writeTypes = AudioSystem.getAudioFileTypes();
        if (writeTypes != null) for (AudioFileFormat.Type type : writeTypes) {
            String extension = type.getExtension();
            if (extension != null) {
                if (!extension.startsWith(".")) extension = "." + extension;
                ext2writeType.put(extension, type);
            }
        }

        // Write types that are always available through the embedded writers
        if (!ext2writeType.containsKey(".aiff")) ext2writeType.put(".aiff", Type.AIFF);
        // The embedded writers cover these regardless of the platform. Note that ".aif" maps to
        // AIFF.
        if (!ext2writeType.containsKey(".aifc")) ext2writeType.put(".aifc", Type.AIFC);
        if (!ext2writeType.containsKey(".aif")) ext2writeType.put(".aif", Type.AIFF);
        if (!ext2writeType.containsKey(".wav")) ext2writeType.put(".wav", Type.WAVE);
        if (!ext2writeType.containsKey(".au")) ext2writeType.put(".au", Type.AU);
    }

    /**
     * @return a sorted collection of supported reading types (i.e. AIFF, WAVE, AU)
     */
    public Collection<String> getSupportedReadTypes() {
        // The TreeSet removes duplicates, so ".aiff", ".aifc" and ".aif" yield a single
        // "AIFF/AIFC".
        return new TreeSet<String>(ext2Type.values());
    }

    /**
     * @return a sorted collection of supported writing types (i.e. AIFF, WAVE, AU)
     */
    public Collection<String> getSupportedWriteTypes() {
        Collection<String> result = new TreeSet<String>();
        for (String ext : ext2writeType.keySet()) {
            // A writable extension is named like its read type when it has one, so ".aif" counts
            // as "AIFF/AIFC" and not "AIF".
            String type = ext2Type.get(ext);
            if (type == null) type = ext.substring(1).toUpperCase();
            result.add(type);
        }
        return result;
    }

    /**
     * @return the possible extensions for a given audio type. The returned collection might be empty if
     *         no extension is supported for the given type. Dots ("."), i.e. .wav, are included in
     *         the extension. The supported extensions only include supported read types.
     */
    public Collection<String> getExtensionsForType(String type) {
        Collection<String> result = new ArrayList<String>();
        // The result follows ext2Type insertion order, and AudioFileFilter uses its first element
        // as the main extension.
        for (String ext : ext2Type.keySet()) {
            String extType = ext2Type.get(ext);
            if (extType.equals(type)) result.add(ext);
        }
        return result;
    }

    /**
     * @return the supported extensions for reading
     */
    public Collection<String> getSupportedReadExtensions() {
        // This is a read-only live view and is stored directly by AudioFileFilter.
        return Collections.unmodifiableSet(ext2Type.keySet());
    }

    /**
     * @return the supported extensions for writing
     */
    public Collection<String> getSupportedWriteExtensions() {
        return Collections.unmodifiableSet(ext2writeType.keySet());
    }

    /**
     * Return a suggested Encoding for this EncodingType and for the given sample size
     */
    public Encoding getEncodingFor(Encoding encoding, int sampleSizeInBits) {
        if (encoding != null) {
            // A requested encoding is kept only when it fits the sample size. PCM_SIGNED is
            // accepted at 8/16/24/32 bits, PCM_UNSIGNED only at 8, and float only at 32/64.
            if (encoding.equals(AudioFormat.Encoding.PCM_SIGNED)
                    && (sampleSizeInBits == 8 || sampleSizeInBits == 16 || sampleSizeInBits == 24 || sampleSizeInBits == 32)) {
                return AudioFormat.Encoding.PCM_SIGNED;
            }
            if (encoding.equals(AudioFormat.Encoding.PCM_UNSIGNED) && sampleSizeInBits == 8) {
                return AudioFormat.Encoding.PCM_UNSIGNED;
            }
            if (encoding.equals(Encodings.PCM_IEEE_FLOAT) && (sampleSizeInBits == 32 || sampleSizeInBits == 64)) {
                return Encodings.PCM_IEEE_FLOAT;
            }
        }
        // Otherwise the choice depends on size alone. PCM_UNSIGNED at 16 bits gives PCM_SIGNED,
        // signed 32 bits is only kept if it was requested (a null encoding at 32 gives float), and
        // 12 bits gives null.
        if (sampleSizeInBits == 8) {
            return AudioFormat.Encoding.PCM_UNSIGNED;
        } else if (sampleSizeInBits == 16 || sampleSizeInBits == 24) {
            return AudioFormat.Encoding.PCM_SIGNED;
        } else if (sampleSizeInBits == 32 || sampleSizeInBits == 64) {
            return Encodings.PCM_IEEE_FLOAT;
        } else {
            return null;
        }
    }

    /**
     * Get the audio file type based on a file name (use the extension). May return null when the file
     * name does not have an extension
     */
    public String getAudioFileType(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot < 0) return null;
        // Everything from the last dot onward is used, e.g. "take.2.AIFF" gives ".aiff".
        String ext = fileName.substring(lastDot).toLowerCase();

        return ext2Type.get(ext);
    }

    /**
     * Get the audio file type based on the output type. May return null if the type is not supported
     * for writing
     */
    public String getAudioFileType(Type fileType) {
        // The first matching extension in writer order is used. The result is null when that
        // extension has no read type.
        for (Map.Entry<String, Type> entry : ext2writeType.entrySet())
            if (entry.getValue().equals(fileType)) {
                String ext = entry.getKey();
                return ext2Type.get(ext);
            }
        return null;
    }

    /**
     * Get an output type (which can be used for writing to a file) based on a readable type (AIFF or
     * WAVE). This method chooses one of the possible file extensions to perform the conversion. This
     * methods returns null when the readable type cannot be written to
     */
    public Type getWritableType(String type) {
        // The first extension of the type, in read order, that also has a write type is chosen.
        Iterator<String> iter = getExtensionsForType(type).iterator();
        while (iter.hasNext()) {
            String ext = iter.next();
            Type result = ext2writeType.get(ext);
            if (result != null) return result;
        }
        return null;
    }

    /**
     * Convert a file name into a type to be used to save this file
     * <p />
     * This method relies on the extension of the file name to find the type (i.e. AIFF). The method may
     * return null if the file name was not recognized as a writable file type
     */
    public Type getWritableType4ext(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot < 0) return null;
        String extension = fileName.substring(lastDot).toLowerCase();
        return ext2writeType.get(extension);
    }

    public Type getPlatformDefaultType() {
        // Concatenating with "" turns a missing property into "null", which then falls through to
        // AU.
        String osName = ("" + System.getProperty("os.name")).toLowerCase();
        if (osName.contains("windows")) {
            return AudioFileFormat.Type.WAVE;
        } else if (osName.contains("mac")) {
            return AudioFileFormat.Type.AIFF;
        } else {
            return AudioFileFormat.Type.AU;
        }
    }

    /**
     * @return an AudioFileReader that is able to read this file, based on the extension of the file
     *         name, or null if no appropriate reader is found
     */
    @SuppressWarnings("unchecked")
    protected AudioFileReader getAudioFileReader(String fileName) throws IOException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        int lastDot = fileName.lastIndexOf('.');
        if (lastDot >= 0) {
            String extension = fileName.substring(lastDot).toLowerCase();
            Collection<String> fileReaderClassNames = ext2fileReader.get(extension);
            if (fileReaderClassNames != null) {
                // Loaders are tried in priority order. A class that fails to load or instantiate
                // is logged and the next one is tried; if all fail, null is returned.
                for (String fileReaderClassName : fileReaderClassNames)
                    try {
                        Class<?> clazz = Class.forName(fileReaderClassName, true, classLoader);
                        AudioFileReader reader = ((Class<? extends AudioFileReader>) clazz).newInstance();
                        return reader;
                    } catch (Exception ex) {
                        Debug.error(ex);
                    }
                return null;
            }
        }

        // File reader not found
        return null;
    }

    /**
     * Return an AudioInputStream corresponding to the specified InputStream. The AudioInputStream is a
     * wrapper around the InputStream.
     * <p />
     * Since this method does not depend on a File, the indicated name is used instead to determine the
     * type of the file.
     * 
     * @param fileName
     *            the name of the file to open, whose extension selects the reader
     * @param fileInput
     *            the input stream of the audio file
     */
    AudioInputStream getAudioInputStream(String fileName, InputStream fileInput) throws IOException,
            UnsupportedAudioFileException {
        // Only one read at a time, across all threads.
        synchronized (readLock) {
            AudioFileReader reader = getAudioFileReader(fileName);
            if (reader != null) {
                try {
                    // A failure from the registered reader is logged, not thrown, and AudioSystem
                    // is then given the same stream.
                    return reader.getAudioInputStream(fileInput);
                } catch (IOException ex) {
                    Debug.warn(ex);
                } catch (UnsupportedAudioFileException ex) {
                    Debug.warn(ex);
                }
            }

            // No registered reader could open the stream, so try JavaSound
            Debug.warn("Using JavaSound''s AudioSystem to open file {0}", fileName);
            return AudioSystem.getAudioInputStream(fileInput);
        }
    }

    /**
     * Write an audio stream to an output stream
     */
    static int write(AudioInputStream stream, Type fileType, OutputStream out) throws IOException {
        // WAVE, AIFF/AIFC and AU always use the embedded writers, even when the platform offers
        // its own. Only other types reach AudioSystem.
        synchronized (writeLock) {
            if (fileType.equals(Type.WAVE)) {
                return new WaveAudioFileWriter().write(stream, fileType, out);
            } else if (fileType.equals(Type.AIFF) || fileType.equals(Type.AIFC)) {
                return new AiffAudioFileWriter().write(stream, fileType, out);
            } else if (fileType.equals(Type.AU)) {
                return new AuAudioFileWriter().write(stream, fileType, out);
            } else {
                return AudioSystem.write(stream, fileType, out);
            }
        }
    }

    /**
     * Write an audio stream to a file
     */
    static int write(AudioInputStream stream, Type fileType, File outputFile) throws IOException {
        synchronized (writeLock) {
            if (fileType.equals(Type.WAVE)) {
                return new WaveAudioFileWriter().write(stream, fileType, outputFile);
            } else if (fileType.equals(Type.AIFF) || fileType.equals(Type.AIFC)) {
                return new AiffAudioFileWriter().write(stream, fileType, outputFile);
            } else if (fileType.equals(Type.AU)) {
                return new AuAudioFileWriter().write(stream, fileType, outputFile);
            } else {
                return AudioSystem.write(stream, fileType, outputFile);
            }
        }
    }

    /**
     * Read properties from the given audio file. When the header does not specify the length, the
     * length is computed by reading the whole file.
     * 
     * @param file
     *            the audio file to use
     * @param forceComputeLength
     *            not used
     * @return the audio format and frame length of the audio file
     */
    public AudioFileFormat getAudioFileFormat(File file, boolean forceComputeLength) throws IOException,
            UnsupportedAudioFileException {
        InputStream fileInput = new RandomFileInputStream(file);
        AudioFileFormat result;
        try {
            result = getAudioFileFormat(file.getName(), fileInput);
        } finally {
            fileInput.close();
        }

        int length = result.getFrameLength();
        // When the header gives no length, the file is opened again and fully decoded. The format
        // from the decoding source replaces the header's format.
        if (length == AudioSystem.NOT_SPECIFIED) {
            Pair<AudioFormat, Integer> info = getFormatAndFrameLength(file);
            AudioFormat format = info.getFirst();
            int nbFrames = info.getSecond();
            result = new AudioFileFormat(result.getType(), format, nbFrames, result.properties());
        }

        return result;
    }

    /**
     * Return the audio format and length of the given file (which has an unspecified length in its
     * header). To compute the length, the file is entirely read. This can be CPU intensive
     * for large files
     */
    private Pair<AudioFormat, Integer> getFormatAndFrameLength(File file) throws IOException,
            UnsupportedAudioFileException {
        // The buffer holds up to 16384 frames per channel per read. Counting stops at the first
        // read that returns zero or less.
        int bufferSize = 16384;
        IMultiChanAudioSource source = AudioFileIO.createAudioSource(file);
        int nbFrames = 0;
        float[][] buffer = new float[source.getAudioFormat().getChannels()][bufferSize];
        for (int read = source.readSamples(buffer); read > 0; read = source.readSamples(buffer))
            nbFrames += read;
        return new Pair<AudioFormat, Integer>(source.getAudioFormat(), nbFrames);
    }

    /**
     * @return the audio file format of the given stream, read with the reader registered for the
     *         extension of the given file name, or with {@link AudioSystem} if there is none or it fails
     *         with an IOException
     * @see AudioSystem#getAudioFileFormat
     * @see AudioFileReader
     */
    public AudioFileFormat getAudioFileFormat(String fileName, InputStream fileInput) throws IOException,
            UnsupportedAudioFileException {
        synchronized (readLock) {
            AudioFileReader reader = getAudioFileReader(fileName);
            if (reader != null) {
                // Only an IOException falls back to AudioSystem here. An
                // UnsupportedAudioFileException from the registered reader propagates, unlike in
                // getAudioInputStream.
                try {
                    return reader.getAudioFileFormat(fileInput);
                } catch (IOException ex) {
                    // fallback to the system's file reader
                    Debug.warn(ex);
                }
            }

            return AudioSystem.getAudioFileFormat(fileInput);
        }
    }
}
