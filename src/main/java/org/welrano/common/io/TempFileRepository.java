package org.welrano.common.io;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * The temporary and session files of the application, kept in the preferences (through
 * {@link Prefs}) so that the files left over by a run can be deleted at the next start. A file is
 * listed at most once.
 */
public class TempFileRepository implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Collection<File> temporaryFiles = new LinkedHashSet<File>();
    private final Collection<File> sessionFiles = new LinkedHashSet<File>();

    /**
     * @return the live collection of temporary files
     */
    public Collection<File> getTemporaryFiles() {
        return temporaryFiles;
    }

    /**
     * @return the live collection of session files
     */
    public Collection<File> getSessionFiles() {
        return sessionFiles;
    }
}
