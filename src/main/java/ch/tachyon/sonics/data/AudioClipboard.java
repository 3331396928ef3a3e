/*
 * Holds the application's single audio clipboard and, when enabled, bridges it with the system
 * clipboard. Locally copied audio lives in content. contentUpdated marks it as owned and offers
 * this object to the system clipboard as a Transferable, which encodes the audio on demand, either
 * as a stream fed by a pipe and a writer thread or as a temporary file inside a file list. A
 * flavor listener tracks which usable flavor the system clipboard holds, and getContent loads that
 * foreign data into content when this object is not the owner. Listeners are told of every change
 * outside the object lock.
 */
package ch.tachyon.sonics.data;

import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.gui.message.Message;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.SystemFlavorMap;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.UnsupportedAudioFileException;

import ch.tachyon.tunnel.audio.file.AudioFileTypes;
import ch.tachyon.tunnel.utils.IOUtils;
import org.welrano.common.io.RandomFileInputStream;
import org.welrano.common.utils.IDisposable;
import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;
import org.welrano.common.utils.Platform;

public class AudioClipboard implements Transferable, ClipboardOwner, IDisposable
{
    /**
     * Filled once by the singleton constructor with the MIME types usable on this platform; the
     * two maps give each type's file extension and native clipboard name.
     */
    private static final List<String> audioMimeTypes = new ArrayList<>();
    private static final Map<String, String> mimeType2extension = new HashMap<>();
    private static final Map<String, String> mimeType2sysName = new HashMap<>();
    private AudioFile content;
    private File contentFile;
    /**
     * True only on platforms not recognised below, where the content is also offered as a
     * temporary file in a Java file list.
     */
    private boolean writeFileList;
    /**
     * True while this object owns the system clipboard; then getContent returns local content
     * instead of reading the system clipboard back.
     */
    private boolean owning;
    private final List<ClipboardListener> clipboardListeners = new ArrayList<>();
    
    /**
     * False by default, so all system clipboard traffic, including the flavor check in the
     * constructor, stays off until setUseSystemClipboard(true).
     */
    private boolean useSystemClipboard;
    private Clipboard systemClipboard;
    /**
     * The first acceptable flavor found on the system clipboard, or null when there is none or
     * system use is off.
     */
    private DataFlavor systemClipboardDataFlavor = null;
    /**
     * Progress monitor seen by transfers only while writeToSystemClipboard runs; volatile because
     * transfer threads read it.
     */
    private transient volatile IProgressMonitor writeProgress;
    
    private static AudioClipboard instance = null;
    
    public synchronized static AudioClipboard getInstance()
    {
        if (instance == null)
        {
            instance = new AudioClipboard();
        }
        return instance;
    }
    
    private AudioClipboard()
    {
        // Each known platform gets one native audio type; unrecognised platforms get all three
        // types.
        if (Platform.isWindows())
        {
            addType("audio/wav", ".wav", "WAVE");
            writeFileList = false;
        }
        else if (Platform.isMacOsX())
        {
            addType("audio/x-aiff", ".aiff", "AIFF");
            writeFileList = false;
        }
        else if (Platform.isUnixLikePlatform())
        {
            addType("audio/basic", ".au", "audio/basic");
            writeFileList = false;
        }
        else
        {
            addType("audio/wav", ".wav", "WAVE");
            addType("audio/basic", ".au", "audio/basic");
            addType("audio/x-aiff", ".aiff", "AIFF");
            writeFileList = true;
        }
        // Errors while registering the native mappings are printed and ignored, so construction
        // continues.
        try
        {
            for (String mimeType : audioMimeTypes)
            {
                DataFlavor audioFlavor = new DataFlavor(mimeType);
                String sysName = mimeType2sysName.get(mimeType);

                // Map the audio flavor and its native name onto each other in both directions
                SystemFlavorMap sfm = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
                sfm.addFlavorForUnencodedNative(sysName, audioFlavor);
                sfm.addUnencodedNativeForFlavor(audioFlavor, sysName);
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
        try
        {
            systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            systemClipboard.addFlavorListener(new FlavorListener()
            {
                @Override
                public void flavorsChanged(FlavorEvent e)
                {
                    updateSystemClipboardFlavor();
                }
            });
            updateSystemClipboardFlavor();
        }
        catch (HeadlessException ex)
        {
            this.systemClipboard = null;
        }
    }
    
    private void addType(String mimeType, String extension, String sysName)
    {
        audioMimeTypes.add(mimeType);
        mimeType2extension.put(mimeType, extension);
        mimeType2sysName.put(mimeType, sysName);
    }
    
    /**
     * Picks the first flavor that is a Java file list or a registered audio MIME type. For
     * example, if text/plain is offered before audio/wav, audio/wav is selected. Listeners are
     * notified after the lock is released.
     */
    private void updateSystemClipboardFlavor()
    {
        if (!useSystemClipboard || systemClipboard == null) return;
        
        Debug.info("updateSystemClipboardFlavor");
        synchronized (AudioClipboard.this)
        {
            DataFlavor flavor = null;
            try
            {
                for (DataFlavor f : systemClipboard.getAvailableDataFlavors())
                {
                    Debug.info("Flavor {0} found", f.getMimeType());
                    String mimeType = getMimeType(f);
                    if (f.isFlavorJavaFileListType() || audioMimeTypes.contains(mimeType))
                    {
                        flavor = f;
                        Debug.info("Flavor {0} accepted", mimeType);
                        break;
                    }
                }
            }
            catch (IllegalStateException ex)
            {
                ex.printStackTrace();
            }
            systemClipboardDataFlavor = flavor;
        }
        fireClipboardChanged();
    }
    
    /**
     * Strips MIME parameters: "audio/wav; class=java.io.InputStream" becomes "audio/wav".
     */
    private String getMimeType(DataFlavor f)
    {
        String mimeType = f.getMimeType();
        int sepIndex = mimeType.indexOf(';');
        if (sepIndex > 0)
        {
            mimeType = mimeType.substring(0, sepIndex);
        }
        return mimeType;
    }
    
    /**
     * Expects systemClipboardDataFlavor to be set, which getContent checks before calling. Loaded
     * data replaces content only on success; any failure keeps the previous content.
     */
    private void readFromSystemClipboard(IProgressMonitor progress)
    {
        if (!useSystemClipboard) return;
        
        Debug.info("readFromSystemClipboard");
        DataFlavor flavor = systemClipboardDataFlavor;
        String mimeType = getMimeType(flavor);
        // Passes the registered extension to the loader through the name; only the stream branch
        // uses it.
        String fileName = "Dummy" + mimeType2extension.get(mimeType);
        try
        {
            Object content = systemClipboard.getData(flavor);
            if (content == null) return;
            Debug.info("Clipboard content type: {0}", mimeType);
            
            if (content instanceof InputStream)
            {
                InputStream input = (InputStream) content;
                AudioFile file = new AudioFile();
                try
                {
                    // available() serves as the expected length, i.e. the byte count the stream
                    // reports as readable without blocking.
                    file.loadContentFromStream(input, fileName, progress, input.available());
                    clear();
                    this.content = file;
                }
                catch (UnsupportedAudioFileException ex)
                {
                    ex.printStackTrace();

                }
                catch (OperationAbortedException ex)
                {
                    // An aborted load silently keeps the old content.
                    ;
                }
            }
            else if (content instanceof List<?>)
            {
                List<?> items = (List<?>)content;
                
                boolean loaded = false;
                // Tries the files in order. The first one that loads wins, an unsupported format
                // moves on to the next file, and an abort ends the search. Both a full miss and an
                // abort lead to the warning.
                for (int i = 0; i < items.size(); i++)
                {
                    if (items.get(i) instanceof File) 
                    {
                        File path = (File)items.get(i);
                        AudioFile file = new AudioFile();
                        RandomFileInputStream fStream = new RandomFileInputStream(path);
                        Debug.info("Loading clipboard file {0}", path.getPath());

                        try
                        {
                            file.loadContentFromStream(fStream, path.getName(), progress, path.length());
                            clear();
                            this.content = file;
                            loaded = true;
                            break;
                        }
                        catch (UnsupportedAudioFileException ex)
                        {
                        }
                        catch (OperationAbortedException ex)
                        {
                            break;
                        }
                    }
                }
                if (!loaded)
                {
                    Message.warn("None of the files from the clipboard could be retrieved");
                }
            }
            else
            {
                Debug.warn("Clipboard content is not an input stream but a {0}", content.getClass().getName());
            }
        }
        catch (UnsupportedFlavorException ex)
        {
            Debug.warn("Cannot read system clipboard because the flavor is not supported");
        }
        catch (IOException ex)
        {
            Debug.warn("I/O error while reading system clipboard: {0}", ex.getMessage());
        }
        catch (IllegalStateException ex)
        {
            Debug.warn("Cannot read system clipboard because it is in use");
        }
    }
    
    /**
     * Drops the temporary file of an earlier transfer, then registers this object as both the
     * content and the owner. A busy clipboard makes the write a silent no-op.
     */
    private void writeToSystemClipboard(IProgressMonitor progress)
    {
        if (!useSystemClipboard || systemClipboard == null) return;
        
        deleteContentFile();
        Debug.info("Writing to system clipboard");

        try
        {
            // Set only for the duration of setContents; transfers requested later run without
            // progress reporting.
            writeProgress = progress;
            systemClipboard.setContents(this, this);
        }
        catch (IllegalStateException ex)
        {
            return;
        }
        finally
        {
            writeProgress = null;
        }
    }
    
    public boolean getUseSystemClipboard()
    {
        return useSystemClipboard;
    }
    
    public void setUseSystemClipboard(boolean useSystemClipboard)
    {
        this.useSystemClipboard = useSystemClipboard;
        updateSystemClipboardFlavor();
        fireClipboardChanged();
    }
    
    /**
     * Disposes the held audio, so an AudioFile that has been replaced should not be used any more.
     */
    public void clear()
    {
        synchronized (this)
        {
            if (content != null)
            {
                content.dispose();
            }
            content = null;
        }
        fireClipboardChanged();
    }
    
    /**
     * Foreign system data counts as available as soon as an acceptable flavor is seen, without
     * reading it. Local content counts only when its length is above zero.
     */
    public synchronized boolean hasAudioContent()
    {
        if (systemClipboardDataFlavor != null && useSystemClipboard) return true;
        if (content != null && content.getLength() > 0) return true;
        return false;
    }
    
    /**
     * Loads from the system clipboard only when it holds an accepted flavor, this object is not
     * the owner and system use is on; progress must then be non-null. Otherwise, or when loading
     * fails, the current local content is returned.
     */
    public synchronized AudioFile getContent(IProgressMonitor progress)
    {
        if (systemClipboardDataFlavor != null && !owning && useSystemClipboard)
        {
            progress.setText("Loading audio clip from system clipboard");
            readFromSystemClipboard(progress);
        }
        return content;
    }
    
    public synchronized AudioFile getLocalContent()
    {
        // Returns null when getContent would read foreign data instead.
        if (systemClipboardDataFlavor != null && !owning && useSystemClipboard) return null;
        
        return content;
    }
    
    /**
     * Passing the current content does nothing. Otherwise the old content is disposed, the new one
     * is taken over and any detected foreign flavor is forgotten, so reads ignore the system
     * clipboard until its flavors change again.
     */
    public void setContent(AudioFile content)
    {
        synchronized (this)
        {
            if (this.content == content) return;
            clear();
            this.content = content;
            this.systemClipboardDataFlavor = null;
            this.owning = true;
        }
        fireClipboardChanged();
    }

    /**
     * Replaces the content with an empty AudioFile that carries fromFile's attributes and one
     * empty channel per source channel. No samples are copied and owning is left unchanged.
     */
    public synchronized AudioFile newContent(AudioFile fromFile) throws IOException
    {
        clear();
        this.systemClipboardDataFlavor = null;
        content = new AudioFile();

        content.copyAttributesFrom(fromFile);

        // Add one empty channel per channel of the source file
        for (int i = 0; i < fromFile.getData().getNbChannels(); i++)
        {
            content.getData().addChannel(i);
        }
        return content;
    }
    
    /**
     * Call this after filling the content: it marks the content as owned, notifies listeners, then
     * publishes it to the system clipboard when that is enabled.
     */
    public void contentUpdated(IProgressMonitor progress)
    {
        owning = true;
        fireClipboardChanged();
        writeToSystemClipboard(progress);
    }
    
    public void addClipboardListener(ClipboardListener listener)
    {
        synchronized (clipboardListeners)
        {
            if (!this.clipboardListeners.contains(listener))
            {
                this.clipboardListeners.add(listener);
            }
        }
    }
    
    public void removeClipboardListener(ClipboardListener listener)
    {
        synchronized (clipboardListeners)
        {
            this.clipboardListeners.remove(listener);
        }
    }
    
    private Collection<ClipboardListener> clipboardListeners()
    {
        synchronized (clipboardListeners)
        {
            return new ArrayList<ClipboardListener>(this.clipboardListeners);
        }
    }
    
    /**
     * Iterates a copy, so listeners may register or unregister while being called.
     */
    private void fireClipboardChanged()
    {
        for (ClipboardListener listener : clipboardListeners())
        {
            listener.clipboardChanged(this);
        }
    }
    
    @Override
    public synchronized DataFlavor[] getTransferDataFlavors()
    {
        // An empty clipboard offers no flavors.
        if (content == null)
        {
            return new DataFlavor[0];
        }

        List<DataFlavor> result = new ArrayList<>();
        for (String mimeType : audioMimeTypes)
        {
            // The human-readable name is built from the native name, e.g. "WAVE Audio Clip".
            DataFlavor flavor = new DataFlavor(mimeType, mimeType2sysName.get(mimeType) + " Audio Clip");
            result.add(flavor);
        }
        if (writeFileList)
        {
            result.add(DataFlavor.javaFileListFlavor);
        }

        return result.toArray(new DataFlavor[result.size()]);
    }
    
    @Override
    public synchronized boolean isDataFlavorSupported(DataFlavor flavor)
    {
        // File lists are accepted only where writeFileList is on; other flavors match on their
        // MIME type without parameters.
        if (writeFileList && flavor.isFlavorJavaFileListType()) return true;
        Debug.info("Requested support for MIME type: {0}, primary: {1}", flavor.getMimeType(), getMimeType(flavor));
        return audioMimeTypes.contains(getMimeType(flavor));
    }
    
    @Override
    public synchronized Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        Debug.info("Requested read of MIME type: {0}, primary: {1}", flavor.getMimeType(), getMimeType(flavor));
        if (content == null) return null;
        
        // Encodes the whole content synchronously to a new temporary file in the platform default
        // format, replacing the previous file, and returns a one-element list holding it.
        if (writeFileList && flavor.isFlavorJavaFileListType())
        {
            AudioFileTypes af = AudioFileTypes.instance();
            AudioFileFormat.Type writeType = af.getPlatformDefaultType();
            content.setWriteFormat(writeType);
            deleteContentFile();
            contentFile = File.createTempFile("Audio", "." + writeType.getExtension());
            if (writeProgress != null) writeProgress.setText("Writing to system clipboard as audio file");
            content.saveContentToStream(writeProgress, new FileOutputStream(contentFile));
            List<File> result = new ArrayList<>(1);
            result.add(contentFile);
            return result;
        }
        
        final String mimeType = getMimeType(flavor);
        // Flavors whose base type is not registered are refused.
        if (!audioMimeTypes.contains(mimeType))
        {
            throw new UnsupportedFlavorException(flavor);
        }
        
        final String extension = mimeType2extension.get(mimeType);
        // Looks up the write type from a file name carrying the registered extension, e.g.
        // "dummy.wav" for audio/wav.
        AudioFileFormat.Type writeType = AudioFileTypes.instance().getWritableType4ext("dummy" + extension);
        content.setWriteFormat(writeType);

        // The encoded data flows through a pipe, with a separate thread writing while the caller
        // reads. A pipe's buffer is bounded, so a single thread writing everything first would
        // block once the buffer is full.
        PipedInputStream input = new PipedInputStream();
        final PipedOutputStream output = new PipedOutputStream(input);
        
        // Captures the content at request time, so the writer keeps encoding the same audio even
        // if content changes meanwhile.
        final AudioFile trContent = content;
        Runnable tranferrer = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (writeProgress != null) writeProgress.setText("Writing to system clipboard as \"{0}\" data", mimeType);
                    trContent.saveContentToStream(writeProgress, new BufferedOutputStream(output));
                    Debug.info("Clipboard transfer successfull");
                }
                catch (IllegalArgumentException ex)
                {
                    Debug.warn(ex);
                }
                catch (IOException ex)
                {
                    Debug.warn(ex);
                }
                finally
                {
                    // Closing the pipe in every case lets the reader see end of stream, even after
                    // an encoding error.
                    IOUtils.close(output);
                }
            }
        };

        Thread transferThread = new Thread(tranferrer, "Clipboard reader");
        transferThread.start();
        
        return new BufferedInputStream(input);
    }

    private void deleteContentFile()
    {
        if (contentFile != null)
        {
            contentFile.delete();
            contentFile = null;
        }
    }
    
    /**
     * Called when another application takes the clipboard. owning goes false so the next
     * getContent reads the system clipboard, and the temporary file of the last file-list transfer
     * is deleted.
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents)
    {
        Debug.info("Lost ownership; new content {0}", contents);
        owning = false;
        deleteContentFile();
    }

    @Override
    public void dispose()
    {
        deleteContentFile();
        clear();
    }
}
