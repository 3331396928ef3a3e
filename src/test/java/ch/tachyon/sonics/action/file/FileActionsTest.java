/*
 * Drives the file actions against files in a temporary folder: opening WAV files and a playlist,
 * Save As through an answered file chooser, Close with its save question, and the stream the
 * encoder produces. Dialogs are answered by handlers registered before the action runs. Each test
 * reads the samples back and compares them with the ramp they were written from.
 */
package ch.tachyon.sonics.action.file;

import static ch.tachyon.sonics.ActionFixture.*;
import static org.junit.Assert.*;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.tunnel.audio.file.AudioFileFilter;
import ch.tachyon.tunnel.audio.file.AudioSourceInputStream;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;

import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Open, Save As and Close without a window; the dialogs need a display. */
public class FileActionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Session session = new Session();
    private final Controller controller = new Controller(session, null);

    @After
    public void dispose() {
        session.dispose();
    }

    private AudioFile open(File... files) throws Exception {
        // The files are handed over directly, so no chooser is shown.
        OpenAction open = new OpenAction();
        open.setFilesToOpen(files);
        run(controller, open);
        return session.getCurrentFile();
    }

    @Test
    public void openWavAndPlaylistThenSaveAsAiff() throws Exception {
        File a = writeWav(tmp.newFile("a.wav"), 65536);
        File b = writeWav(new File(tmp.newFolder("sub"), "b.wav"), 50);
        File list = tmp.newFile("list.m3u");
        // The playlist holds a path relative to its own folder, an absolute path, and a path that
        // does not exist.
        Files.write(list.toPath(), ("#EXTM3U\nsub/b.wav\n" + a.getAbsolutePath() + "\nmissing.wav\n").getBytes());

        AudioFile file = open(a, list);
        // Three files: a itself, then b and a again from the playlist; the missing entry adds
        // none.
        assertEquals(3, session.getFiles().size());
        assertArrayEquals(ramp(65536), samples(file), 0f);
        // The relative entry is resolved against the playlist's folder rather than the working
        // directory.
        assertEquals(b, session.getFiles().get(1).getFile());
        assertArrayEquals(ramp(50), samples(session.getFiles().get(1)), 0f);
        assertEquals(a, session.getFiles().get(2).getFile());

        // a name without extension takes the one of the chosen filter, and its format
        answer(c -> c instanceof JFileChooser, c -> {
            JFileChooser chooser = (JFileChooser) c;
            for (FileFilter filter : chooser.getChoosableFileFilters()) {
                if (".aiff".equals(((AudioFileFilter) filter).getMainExtension())) {
                    chooser.setFileFilter(filter);
                }
            }
            chooser.setSelectedFile(new File(tmp.getRoot(), "copy"));
            chooser.approveSelection();
        });
        run(controller, new SaveAsAction());
        File copy = new File(tmp.getRoot(), "copy.aiff");
        assertEquals(copy, file.getFile());
        // A successful Save As counts as a save, so the file is no longer modified.
        assertFalse(file.isModified());
        assertEquals(AudioFileFormat.Type.AIFF, AudioSystem.getAudioFileFormat(copy).getType());
        // read back from the disk: every 16-bit value comes back unchanged
        run(controller, new CloseAction());
        open(copy);
        // After the current file is closed and the copy opened, the copy is the third file in the
        // list.
        assertArrayEquals(ramp(65536), samples(session.getFiles().get(2)), 0f);
    }

    private void saveAs(AudioFile file, File target) throws Exception {
        answer(c -> c instanceof JFileChooser, c -> {
            ((JFileChooser) c).setSelectedFile(target);
            ((JFileChooser) c).approveSelection();
        });
        run(controller, new SaveAsAction());
    }

    /** A dot in the folder is no extension; an upper-case extension is still known. */
    @Test
    public void saveAsIntoDottedFolderAndWithUpperCaseExtension() throws Exception {
        AudioFile file = open(writeWav(tmp.newFile("a.wav"), 300));
        File folder = tmp.newFolder("my.takes");
        saveAs(file, new File(folder, "copy"));
        assertEquals(folder, file.getFile().getParentFile());
        // The dot in my.takes is not taken as an extension, so an extension is still appended to
        // copy.
        assertTrue(file.getFile().getName().startsWith("copy."));
        saveAs(file, new File(folder, "TAKE.WAV"));
        assertEquals(new File(folder, "TAKE.WAV"), file.getFile());
        // TAKE.WAV keeps its name as given and is written as WAVE.
        assertEquals(AudioFileFormat.Type.WAVE, AudioSystem.getAudioFileFormat(file.getFile()).getType());
    }

    /** A write that fails leaves the file's path and format as they were. */
    @Test
    public void failedSaveAsKeepsPathAndFormat() throws Exception {
        File a = writeWav(tmp.newFile("a.wav"), 300);
        AudioFile file = open(a);
        // The folder gone does not exist, so the write fails.
        saveAs(file, new File(tmp.getRoot(), "gone/copy.aiff"));
        assertEquals(a, file.getFile());
        assertEquals(AudioFileFormat.Type.WAVE, file.getWriteFormat());
    }

    /** The encoder keeps every frame of a full block that follows a short one. */
    @Test
    public void encodedStreamKeepsBlocksAfterAShortOne() throws Exception {
        int[] blocks = { 100, 32768, 500, 0 };
        // A one-element array, so that the anonymous source can advance the index.
        int[] next = new int[1];
        IMultiChanAudioSource source = new IMultiChanAudioSource() {
            public int readSamples(float[][] output) {
                // Each read reports the next block size without filling output; the 0 is the last
                // size handed out.
                return blocks[next[0]++];
            }
            public AudioFormat getAudioFormat() { return null; }
        };
        AudioInputStream stream = AudioSourceInputStream.createAudioInputStream(source, new AudioFormat(44100f, 16, 1, true, false), null, -1);
        // Mono 16-bit takes 2 bytes per frame: 2 × 33368 = 66736 bytes, so no frame of the 32768
        // block after the short one may be dropped.
        assertEquals(2 * (100 + 32768 + 500), stream.readAllBytes().length);
    }

    @Test
    public void closeAsksToSaveAModifiedFile() throws Exception {
        File a = writeWav(tmp.newFile("a.wav"), 300);
        AudioFile file = open(a);
        // Overwriting 10 frames with zeros and committing marks the file modified.
        file.getData().write(null, 0, new float[1][10], 10);
        file.getData().commit();

        press("Cancel");
        run(controller, new CloseAction());
        // Cancel leaves the file open.
        assertEquals(1, session.getFiles().size());
        press("Don't Save");
        run(controller, new CloseAction());
        assertTrue(session.getFiles().isEmpty());
        // Don't Save closed the file without writing it, so reopening gives back the original
        // ramp.
        assertArrayEquals(ramp(300), samples(open(a)), 0f);
    }
}
