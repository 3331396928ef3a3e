/*
 * Keeps, for each thread, a registry that maps file extensions to JavaSound file readers, readable
 * type names and write types, built from service properties resources found on the context class
 * loader. The first call to instance() on a thread creates the registry and runs init(), which
 * reads every resource's "loader.", "type." and "thread.safe" keys and then adds fixed AIFF, WAVE
 * and AU entries. Opening a stream or reading a header tries the registered readers for the name's
 * extension in registration order, holds one shared lock around readers marked not thread safe,
 * and falls back to AudioSystem when no reader applies or the reader throws. Writing sends WAVE,
 * AIFF/AIFC and AU to the Tritonus writers and every other type to AudioSystem.
 */
package ch.tachyon.tunnel.audio.file;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.IOUtils;
import org.welrano.common.io.RandomFileInputStream;
import org.welrano.common.utils.IProgressMonitor;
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.AudioFileReader;

import org.tritonus.sampled.file.AiffAudioFileWriter;
import org.tritonus.sampled.file.AuAudioFileWriter;
import org.tritonus.sampled.file.WaveAudioFileWriter;
import org.tritonus.share.sampled.Encodings;

/** Class to read/write song sample file. */
public class AudioFileTypes
{
    /**
     * Every resource with this path on the context class loader is read as a separate properties
     * file.
     */
    private static final String SERVICE_RESOURCE = "META-INF/services/org.welrano.audio.file.FileReader";
    /**
     * One registry per thread, so its maps are never shared between threads and each thread runs
     * init() once on first use.
     */
    private static final ThreadLocal<AudioFileTypes> instances = new ThreadLocal<AudioFileTypes>();
    /**
     * Static, so it is shared by the registries of all threads; a fair lock hands itself to
     * waiting threads in arrival order.
     */
    private static final Lock readLock = new ReentrantLock(true);

    /** Mapping from file extension to the class names of the readers registered for it. */
    private Map<String, Collection<String>> ext2fileReader = new HashMap<>();
    /** Mapping from file extension to type. */
    private Map<String, String> ext2Type = new LinkedHashMap<>();
    /**
     * Write extension, with leading dot, to JavaSound write type; insertion order decides which
     * extension getAudioFileType(Type) finds first.
     */
    private Map<String, AudioFileFormat.Type> ext2writeType = new LinkedHashMap<>();
    /**
     * Class names of readers declared in a resource whose "thread.safe" is false; reads through
     * them run under readLock.
     */
    private Set<String> threadUnsafeProviders = new HashSet<>();

    /**
     * Instances come only from instance(), which also runs init().
     */
    private AudioFileTypes()
    {}

    /** @return the instance. */
    public static synchronized AudioFileTypes instance()
    {
        AudioFileTypes result = instances.get();
        if (result == null)
        {
            result = new AudioFileTypes();
            instances.set(result);
            // The method is synchronized on the class, so while one thread runs init() any other
            // thread calling instance() waits, even for its own registry.
            result.init();
        }
        return result;
    }

    protected void init()
    {
        // The same loader is used to find the resources here and to load reader classes in
        // getAudioFileReader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try
        {
            Enumeration<URL> metaInfs = cl.getResources(SERVICE_RESOURCE);
            while (metaInfs.hasMoreElements())
            {
                URL metaInf = metaInfs.nextElement();
                // Properties is a hashtable and loses key order, so put() is overridden to copy
                // every key into this ordered map; readers for one extension are then tried in
                // file order.
                final Map<Object, Object> props = new LinkedHashMap<Object, Object>();
                Properties propParser = new Properties()
                {
                    @Override
                    public synchronized Object put(Object key, Object value)
                    {
                        props.put(key, value);
                        return super.put(key, value);
                    }
                };
                try
                {
                    IOUtils.loadUtf8Properties(metaInf.openStream(), propParser);
                    // Defaults to thread safe and applies only to readers found in this one
                    // resource file.
                    boolean threadSafe = true;
                    Collection<String> foundClassNames = new ArrayList<String>();
                    for (Object key0 : props.keySet())
                    {
                        String key = (String)key0;
                        if (key.startsWith("loader."))
                        {
                            // Keeps the leading dot and lowers the case: "loader.WAV" gives
                            // substring(6) = ".WAV", then ".wav".
                            String ext = key.substring("loader".length()).toLowerCase();
                            String className = (String)props.get(key);
                            // Skips an empty class name or a bare "loader." key, whose extension
                            // is just ".".
                            if (className == null || "".equals(className.trim()) || "".equals(ext.substring(1).trim()))
                                continue;
                            try
                            {
                                // Initialization is false, so the class is only located and its
                                // static initializers do not run until a reader is created.
                                Class.forName(className, false, cl); // just to check whether this is a valid class
                                Collection<String> classNames = ext2fileReader.get(ext);
                                if (classNames == null)
                                {
                                    classNames = new ArrayList<String>();
                                    ext2fileReader.put(ext, classNames);
                                }
                                // Several resources may register readers for one extension; they
                                // accumulate in discovery order.
                                classNames.add(className);
                                foundClassNames.add(className);
                            }
                            catch (Throwable ex)
                            {
                                // Catching Throwable also covers linkage errors, so one bad entry
                                // is logged and the remaining keys are still processed.
                                Debug.warn("Cannot load JavaSound FileReader {0} for extension {1}", className, ext);
                                Debug.warn(ex);
                            }
                        }
                        else if (key.startsWith("type."))
                        {
                            // "type.MP3" gives ".mp3", the same key form as the loader entries.
                            String ext = key.substring("type".length()).toLowerCase();
                            String type = (String)props.get(key);
                            if (type == null || type.trim().equals("") || ext.substring(1).trim().equals(""))
                                continue;
                            // A later resource declaring the same extension replaces the earlier
                            // type name.
                            ext2Type.put(ext, type);
                        }
                        else if (key.equals("thread.safe"))
                        {
                            // Only the literal "false", in any case, marks the file's readers
                            // unsafe; any other value keeps them safe.
                            threadSafe = !"false".equalsIgnoreCase((String)props.get(key));
                        }
                    }
                    if (!threadSafe)
                    {
                        // Only readers whose class check passed are recorded.
                        threadUnsafeProviders.addAll(foundClassNames);
                    }
                }
                catch (IOException ex)
                {
                    // A resource that fails to load is logged and skipped; the other resources are
                    // still read.
                    Debug.warn(ex);
                }
                catch (Exception ex)
                {
                    Debug.error(ex);
                }
            }
        }
        catch (IOException ex)
        {
            Debug.warn(ex);
        }
        // Register an extension without any type to a type with its extension as name
        for (String ext : ext2fileReader.keySet())
        {
            String type = ext2Type.get(ext);
            // ext not declared in properties
            if (type == null)
            {
                // An extension with a reader but no declared type is named after itself, e.g.
                // ".ogg" becomes "OGG".
                type = ext.substring(1).toUpperCase();
                ext2Type.put(ext, type);
            }
        }
        // Clean ext2Type from extension that would not be read
        Iterator<String> iter = ext2Type.keySet().iterator();
        while (iter.hasNext())
        {
            String ext = iter.next();
            // Drops types declared for extensions that have no loadable reader; the standard
            // extensions added next may have none and then open through AudioSystem.
            if (!ext2fileReader.containsKey(ext))
                iter.remove();
        }
        // If standard extension are not provided, register them
        if (!ext2Type.containsKey(".aiff"))
            ext2Type.put(".aiff", "AIFF/AIFC");
        if (!ext2Type.containsKey(".aifc"))
            ext2Type.put(".aifc", "AIFF/AIFC");
        if (!ext2Type.containsKey(".aif"))
            ext2Type.put(".aif", "AIFF/AIFC");
        if (!ext2Type.containsKey(".wav"))
            ext2Type.put(".wav", "WAVE");
        if (!ext2Type.containsKey(".au"))
            ext2Type.put(".au", "AU");

        // Fill supported write type as well
        AudioFileFormat.Type[] writeTypes = AudioSystem.getAudioFileTypes();
        // Each type's extension is normalized to start with a dot; a later type with the same
        // extension overwrites the earlier one.
        if (writeTypes != null)
        {
            for (AudioFileFormat.Type type : writeTypes)
            {
                String extension = type.getExtension();
                if (extension != null)
                {
                    if (!extension.startsWith("."))
                        extension = "."+extension;
                    ext2writeType.put(extension, type);
                }
            }
        }
        // Ensures the five standard extensions are writable even when AudioSystem does not report
        // them; ".aif" writes as AIFF.
        if (!ext2writeType.containsKey(".aiff"))
            ext2writeType.put(".aiff", AudioFileFormat.Type.AIFF);
        if (!ext2writeType.containsKey(".aifc"))
            ext2writeType.put(".aifc", AudioFileFormat.Type.AIFC);
        if (!ext2writeType.containsKey(".aif"))
            ext2writeType.put(".aif", AudioFileFormat.Type.AIFF);
        if (!ext2writeType.containsKey(".wav"))
            ext2writeType.put(".wav", AudioFileFormat.Type.WAVE);
        if (!ext2writeType.containsKey(".au"))
            ext2writeType.put(".au", AudioFileFormat.Type.AU);
    }

    /** @return the supported types, sorted alphabetically. */
    public Collection<String> getSupportedReadTypes()
    {
        // The TreeSet removes duplicates, so ".aiff", ".aifc" and ".aif" together give "AIFF/AIFC"
        // once.
        return new TreeSet<String>(ext2Type.values());
    }

    /** @return the supported types for writing, sorted alphabetically. */
    public Collection<String> getSupportedWriteTypes()
    {
        Collection<String> result = new TreeSet<String>();
        for (String ext : ext2writeType.keySet())
        {
            // A writable extension uses its readable type name when one exists, otherwise its
            // uppercase extension without the dot.
            String type = ext2Type.get(ext);
            if (type == null)
                type = ext.substring(1).toUpperCase();
            result.add(type);
        }
        return result;
    }

    /** Get registered extensions for the given type. */
    public Collection<String> getExtensionsForType(String type)
    {
        Collection<String> result = new ArrayList<String>();
        for (String ext : ext2Type.keySet())
        {
            String extType = ext2Type.get(ext);
            // Exact, case-sensitive comparison; extensions come back in ext2Type's insertion
            // order.
            if (extType.equals(type))
                result.add(ext);
        }
        return result;
    }

    /** @return the supported extension for reading. */
    public Collection<String> getSupportedReadExtensions()
    {
        // A read-only view of the live key set.
        return Collections.unmodifiableSet(ext2Type.keySet());
    }

    /** @return the supported extension for writing. */
    public Collection<String> getSupportedWriteExtensions()
    {
        return Collections.unmodifiableSet(ext2writeType.keySet());
    }

    /**
     * Keeps the requested encoding when it supports the bit depth, otherwise picks one from the
     * depth alone: PCM_UNSIGNED with 16 bits gives PCM_SIGNED, any encoding with 64 bits gives
     * PCM_FLOAT unless already float, and 12 bits gives null.
     */
    public AudioFormat.Encoding getEncodingFor(AudioFormat.Encoding encoding, int bitDepth)
    {
        if (encoding != null)
        {
            if (encoding.equals(AudioFormat.Encoding.PCM_SIGNED) && (bitDepth == 8 || bitDepth == 16 || bitDepth == 24 || bitDepth == 32))
                return AudioFormat.Encoding.PCM_SIGNED;
            if (encoding.equals(AudioFormat.Encoding.PCM_UNSIGNED) && (bitDepth == 8))
                return AudioFormat.Encoding.PCM_UNSIGNED;
            if (encoding.equals(Encodings.PCM_FLOAT) && (bitDepth == 32 || bitDepth == 64))
                return Encodings.PCM_FLOAT;
        }
        if (bitDepth == 8)
            return AudioFormat.Encoding.PCM_UNSIGNED;
        else if (bitDepth == 16 || bitDepth == 24)
            return AudioFormat.Encoding.PCM_SIGNED;
        else if (bitDepth == 32 || bitDepth == 64)
            return Encodings.PCM_FLOAT;
        else
            return null;
    }

    /** @return the type of the given file. */
    public String getAudioFileType(String song)
    {
        int lastDot = song.lastIndexOf('.');
        if (lastDot < 0)
            return null;
        // The extension includes the dot and is lowercased, so "Song.WAV" looks up ".wav"; no dot
        // or an unknown extension gives null.
        String ext = song.substring(lastDot).toLowerCase();
        return ext2Type.get(ext);
    }

    /** Get the readable type (standard type, not unknown extension) of the given write type.
     * @return the standard type, <code>null</code> if the type is not readable. */
    public String getAudioFileType(AudioFileFormat.Type fileType)
    {
        // Returns the readable type of the first extension, in insertion order, mapped to this
        // write type, or null if that extension has no readable type.
        for (Map.Entry<String, AudioFileFormat.Type> entry : ext2writeType.entrySet())
        {
            if (entry.getValue().equals(fileType))
            {
                String ext = entry.getKey();
                return ext2Type.get(ext);
            }
        }
        return null;
    }

    public AudioFileFormat.Type getWritableType(String type)
    {
        // Goes from type name to its extensions, then returns the first of them that also has a
        // write type.
        for (String ext : getExtensionsForType(type))
        {
            AudioFileFormat.Type result = ext2writeType.get(ext);
            if (result != null)
                return result;
        }
        return null;
    }

    /** Get the {@link AudioFileFormat.Type} used for writing in the file type of the given file (depending on the extension).
     * @return the {@link #getWritableType(String)} of the given file, <code>null</code> the extension is not writeable. */
    public AudioFileFormat.Type getWritableType4ext(String filename)
    {
        int lastDot = filename.lastIndexOf('.');
        if (lastDot < 0)
            return null;
        String extension = filename.substring(lastDot).toLowerCase();
        // Same extension parsing as getAudioFileType(String), but against the write map.
        return ext2writeType.get(extension);
    }

    /** Windows --> WAVE
     * Mac --> AIFF
     * Linux and others --> AU
     * @return the default audio file type for the current platform. */
    public AudioFileFormat.Type getPlatformDefaultType()
    {
        // Concatenating with "" turns a missing property into "null", which matches neither test
        // and gives AU.
        String osName = ("" + System.getProperty("os.name")).toLowerCase();
        if (osName.contains("windows"))
            return AudioFileFormat.Type.WAVE;
        else if (osName.contains("mac"))
            return AudioFileFormat.Type.AIFF;
        else
            // Linux and others
            return AudioFileFormat.Type.AU;
    }

    /**
     * Returns the first registered reader for the name's extension that loads, initializes and
     * instantiates; a class that is not an AudioFileReader fails the cast and the next one is
     * tried. Returns null when there is no dot, no registration, or every candidate fails, and
     * sets threadSafe only on success.
     */
    protected AudioFileReader getAudioFileReader(String fileName, AtomicBoolean threadSafe) throws IOException
    {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot >= 0)
        {
            String extension = fileName.substring(lastDot).toLowerCase();
            Collection<String> fileReaderClassNames = ext2fileReader.get(extension);
            if (fileReaderClassNames != null)
            {
                for (String fileReaderClassName : fileReaderClassNames)
                {
                    try
                    {
                        Class<?> clazz = Class.forName(fileReaderClassName, true, classLoader);
                        AudioFileReader reader = (AudioFileReader)clazz.newInstance();
                        threadSafe.set(!threadUnsafeProviders.contains(fileReaderClassName));
                        return reader;
                    }
                    catch (Exception ex)
                    {
                        // could be that AudioFileReader is not instanceof
                        Debug.error(ex);
                    }
                }
                return null;
            }
        }
        return null;
    }

    /** Sync if and only if a provider is not thread safe */
    public AudioInputStream getAudioInputStream(String fileName, InputStream inputStream) throws IOException, UnsupportedAudioFileException
    {
        // Used as an output parameter; it is only read after a reader was found, when
        // getAudioFileReader has set it.
        AtomicBoolean threadSafe = new AtomicBoolean();
        AudioFileReader reader = getAudioFileReader(fileName, threadSafe);
        if (reader != null)
        {
            try
            {
                // The lock covers only the call that opens the stream, not later reads from the
                // returned stream; the finally block unlocks under the same unchanged flag, so
                // lock and unlock stay paired.
                if (!threadSafe.get())
                    readLock.lock();
                return reader.getAudioInputStream(inputStream);
            }
            catch (IOException ex)
            {
                // A failing reader is logged and control continues to the AudioSystem call below.
                Debug.warn(ex);
            }
            catch (UnsupportedAudioFileException ex)
            {
                Debug.warn(ex);
            }
            finally
            {
                if (!threadSafe.get())
                    readLock.unlock();
            }
        }
        Debug.warn("Using JavaSound''s AudioSystem to open file {0}", fileName);
        // Reached when no registered reader applies or the chosen one threw; AudioSystem chooses
        // among the installed providers.
        return AudioSystem.getAudioInputStream(inputStream);
    }

    // Prevent AudioSystem write, ignores external write service for WAVE, AIFF, & AU
    public static int write(AudioInputStream stream, AudioFileFormat.Type fileType, OutputStream out) throws IOException
    {
        // Returns the writer's count of bytes written; the three fixed families never go through
        // AudioSystem's provider lookup.
        if (fileType.equals(AudioFileFormat.Type.WAVE))
        {
            WaveAudioFileWriter writer = new WaveAudioFileWriter();
            return writer.write(stream, fileType, out);
        }
        else if (fileType.equals(AudioFileFormat.Type.AIFF) || fileType.equals(AudioFileFormat.Type.AIFC))
        {
            AiffAudioFileWriter writer = new AiffAudioFileWriter();
            return writer.write(stream, fileType, out);
        }
        else if (fileType.equals(AudioFileFormat.Type.AU))
        {
            AuAudioFileWriter writer = new AuAudioFileWriter();
            return writer.write(stream, fileType, out);
        }
        else
        {
            return AudioSystem.write(stream, fileType, out);
        }
    }

    // Prevent AudioSystem write, ignores external write service for WAVE, AIFF, & AU
    static int write(AudioInputStream stream, AudioFileFormat.Type fileType, File outputFile) throws IOException
    {
        // Same dispatch as the stream variant, writing to a file; AudioFileIO.saveAudioFile uses
        // this form.
        if (fileType.equals(AudioFileFormat.Type.WAVE))
        {
            WaveAudioFileWriter writer = new WaveAudioFileWriter();
            return writer.write(stream, fileType, outputFile);
        }
        else if (fileType.equals(AudioFileFormat.Type.AIFF) || fileType.equals(AudioFileFormat.Type.AIFC))
        {
            AiffAudioFileWriter writer = new AiffAudioFileWriter();
            return writer.write(stream, fileType, outputFile);
        }
        else if (fileType.equals(AudioFileFormat.Type.AU))
        {
            AuAudioFileWriter writer = new AuAudioFileWriter();
            return writer.write(stream, fileType, outputFile);
        }
        return AudioSystem.write(stream, fileType, outputFile);
    }

    /** @return the audio format file of the given song. */
    public AudioFileFormat getAudioFileFormat(File file, boolean forceComputeLength) throws IOException, UnsupportedAudioFileException
    {
        return getAudioFileFormat(file, forceComputeLength, null);
    }
    
    /** @return the audio format file of the given song. */
    public AudioFileFormat getAudioFileFormat(File file, boolean forceComputeLength, IProgressMonitor progress) throws IOException, UnsupportedAudioFileException
    {
        InputStream fileInput = new RandomFileInputStream(file, progress);
        AudioFileFormat result;
        try
        {
            // The header is read from its own stream, closed before any full scan opens another
            // one.
            result = getAudioFileFormat(file.getName(), fileInput);
        }
        finally
        {
            fileInput.close();
        }
        // A frame length of -1 means the header did not give one, so the whole file is decoded to
        // count frames, and the decoded source's format replaces the header's format while type
        // and properties are kept.
        if (result.getFrameLength() == -1)
        {
            Pair<AudioFormat, Integer> info = getFormatAndFrameLength(file, progress);
            AudioFormat format = info.getFirst();
            int nbFrames = info.getSecond();
            result = new AudioFileFormat(result.getType(), format, nbFrames, result.properties());
        }
        return result;
    }

    /**
     * Decodes the entire file, so its cost grows with the audio length: with 40000 frames the
     * reads return 16384, 16384 and 7232 frames, then a value of zero or less ends the loop,
     * giving 40000.
     */
    private Pair<AudioFormat, Integer> getFormatAndFrameLength(File file, IProgressMonitor progress) throws IOException, UnsupportedAudioFileException
    {
        /** The size of buffer used to load audio sample from the source (over number of channel). */
        int bufferSize = 16384;
        IMultiChanAudioSource source = AudioFileIO.createAudioSource(file, progress);
        int nbFrames = 0;
        // One row of bufferSize samples per channel, so each read covers up to 16384 frames.
        float[][] buffer = new float[source.getAudioFormat().getChannels()][bufferSize];
        int read = source.readSamples(buffer);
        while (read > 0)
        {
            nbFrames += read;
            read = source.readSamples(buffer);
        }
        return new Pair<>(source.getAudioFormat(), nbFrames);
    }

    /** @return the audio file format of the given stream. */
    public AudioFileFormat getAudioFileFormat(String fileName, InputStream fileInput) throws IOException, UnsupportedAudioFileException
    {
        // Same reader and locking pattern as getAudioInputStream, but only an IOException falls
        // back to AudioSystem; an UnsupportedAudioFileException from the reader reaches the caller
        // after the finally block unlocks.
        AtomicBoolean threadSafe = new AtomicBoolean();
        AudioFileReader reader = getAudioFileReader(fileName, threadSafe);
        if (reader != null)
        {
            try
            {
                if (!threadSafe.get())
                    readLock.lock();
                return reader.getAudioFileFormat(fileInput);
            }
            catch (IOException ex)
            {
                Debug.warn(ex);
            }
            finally
            {
                if (!threadSafe.get())
                    readLock.unlock();
            }
        }
        return AudioSystem.getAudioFileFormat(fileInput);
    }
}
