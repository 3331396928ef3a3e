package org.welrano.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;

public class TempFileRepositoryTest {

    /** Prefs keeps one node per package; a key of the test's own keeps the application's list. */
    private static final String KEY = "tempFilesTest";

    @After
    public void removeKey() {
        // A small value replaces any chunks, then the plain key goes.
        Prefs.putObject(TempFileRepositoryTest.class, KEY, new TempFileRepository());
        Prefs.remove(TempFileRepositoryTest.class, KEY);
    }

    @Test
    public void filesSurviveStoringInPreferences() {
        assertNull(Prefs.getObject(TempFileRepositoryTest.class, KEY, null, TempFileRepository.class));
        TempFileRepository repository = new TempFileRepository();
        repository.getTemporaryFiles().add(new File("a-temp"));
        repository.getTemporaryFiles().add(new File("a-temp"));
        // Enough files for Prefs to split the value into chunks.
        for (int i = 0; i < 500; i++) {
            repository.getSessionFiles().add(new File("session-directory", "file-" + i + ".tmp"));
        }
        Prefs.putObject(TempFileRepositoryTest.class, KEY, repository);

        TempFileRepository read = Prefs.getObject(TempFileRepositoryTest.class, KEY, null, TempFileRepository.class);
        assertEquals(new ArrayList<File>(repository.getTemporaryFiles()), new ArrayList<File>(read.getTemporaryFiles()));
        assertEquals(1, read.getTemporaryFiles().size());
        assertEquals(new ArrayList<File>(repository.getSessionFiles()), new ArrayList<File>(read.getSessionFiles()));
        // The list read back is live: a purged entry goes away.
        read.getSessionFiles().remove(new File("session-directory", "file-7.tmp"));
        assertEquals(499, read.getSessionFiles().size());
    }
}
