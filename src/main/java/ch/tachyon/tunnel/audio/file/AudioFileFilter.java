package ch.tachyon.tunnel.audio.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.filechooser.FileFilter;

/**
 * A java.io.FileFilter for audio files
 */
@SuppressWarnings("serial")
public class AudioFileFilter extends FileFilter implements java.io.FileFilter {

    /** The shared instance for audio files for reading */
    private static AudioFileFilter readInstance;
    /** The shared instance for audio files for writing */
    private static AudioFileFilter writeInstance;

    /**
     * Return a shared instance for all supported read file formats
     */
    public static AudioFileFilter readInstance() {
        // Built once and then reused. Its extensions are the read-extension view from the
        // AudioFileTypes instance of whichever thread calls this first.
        if (readInstance == null) readInstance = new AudioFileFilter(false);
        return readInstance;
    }

    /**
     * Return a shared instance for all supported write file formats
     */
    public static AudioFileFilter writeInstance() {
        // Same sharing as readInstance: the write-extension view of the first calling thread's
        // AudioFileTypes.
        if (writeInstance == null) writeInstance = new AudioFileFilter(true);
        return writeInstance;
    }

    /**
     * Return a collection of filters, one per supported format
     * 
     * @param forWriting
     *            true for saving
     */
    public static Collection<AudioFileFilter> individualInstances(boolean forWriting) {
        Collection<AudioFileFilter> result = new ArrayList<AudioFileFilter>();
        AudioFileTypes afs = AudioFileTypes.instance();
        Collection<String> types = forWriting ? afs.getSupportedWriteTypes() : afs.getSupportedReadTypes();
        for (String fileType : types) {
            Collection<String> extensions = afs.getExtensionsForType(fileType);
            // A write-only type may have no readable extension, so one is made from the type name,
            // e.g. "SND" gives ".snd". This is safe to modify because getExtensionsForType returns
            // a new list.
            if (extensions.isEmpty()) extensions.add("." + fileType.toLowerCase());
            // The first extension in AudioFileTypes' insertion order becomes the main one.
            String mainExtension = extensions.iterator().next();
            AudioFileFilter aff = new AudioFileFilter(label(fileType, extensions), extensions, mainExtension);
            result.add(aff);
        }
        return result;
    }

    /**
     * The list of supported file extensions
     */
    private final Collection<String> extensions;

    /**
     * The main extension to use when the filter has only one main extension (i.e. WAVE,AIFF or AU).
     */
    private final String mainExtension;

    /**
     * A readable label for this file filter
     */
    private final String label;

    /**
     * The combined filter has no main extension.
     */
    private AudioFileFilter(boolean writing) {
        AudioFileTypes afs = AudioFileTypes.instance();
        this.extensions = writing ? afs.getSupportedWriteExtensions() : afs.getSupportedReadExtensions();
        this.mainExtension = null; // because there are multiple possible extensions
        this.label = "All Supported Audio Files";
    }

    private AudioFileFilter(String label, Collection<String> extensions, String mainExtension) {
        this.extensions = extensions;
        this.mainExtension = mainExtension;
        this.label = label;
    }

    @Override
    public boolean accept(File f) {
        // Directories are always accepted so a file chooser can still navigate into them.
        if (f.isDirectory()) return true;
        String name = f.getName();
        for (String ext : extensions) {
            // Only the file name is lower-cased, so this match relies on the extensions being
            // lower-case and including the dot.
            if (name.toLowerCase().endsWith(ext)) return true;
        }
        return false;
    }

    @Override
    public String getDescription() {
        return label;
    }

    /**
     * @return the supported audio file extensions. The returned result contains dots (i.e. .wav) and
     *         always lower case
     */
    public Collection<String> getExtensions() {
        return extensions;
    }

    /**
     * @return the first main extension supported by this filter, or null when the filter covers all
     *         supported formats
     */
    public String getMainExtension() {
        return mainExtension;
    }

    /**
     * @return a human-readable label for this file filter
     */
    public String getLabel() {
        return label;
    }

    private static String label(String fileType, Collection<String> extensions) {
        StringBuilder extList = new StringBuilder();
        for (String ext : extensions) {
            // Example result: "WAVE files (*.wav)", or for several extensions "AIFF/AIFC files
            // (*.aiff,*.aifc,*.aif)".
            if (extList.length() > 0) extList.append(",");
            extList.append("*");
            extList.append(ext);
        }
        return fileType + " files (" + extList.toString() + ")";
    }

    @Override
    public String toString() {
        return label;
    }
}
