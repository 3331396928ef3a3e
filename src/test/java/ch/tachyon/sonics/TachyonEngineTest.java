/*
 * Drives a TachyonEngine through open, cut, save, close and reopen of a 1000-sample ramp, checking
 * the saved samples each time. It then checks that a later wait on the action pool returns.
 */
package ch.tachyon.sonics;

import static ch.tachyon.sonics.ActionFixture.*;
import static org.junit.Assert.*;

import ch.tachyon.sonics.action.edit.CutAction;
import ch.tachyon.sonics.action.edit.SelectAllAction;
import ch.tachyon.sonics.action.edit.SilenceAction;
import ch.tachyon.sonics.action.edit.ToggleSelectionAction;
import ch.tachyon.sonics.action.file.CloseAction;
import ch.tachyon.sonics.action.file.OpenAction;
import ch.tachyon.sonics.action.file.SaveAction;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TachyonEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void openEditSave() throws Exception {
        File wav = writeWav(tmp.newFile("a.wav"), 1000);
        TachyonEngine engine = new TachyonEngine();
        try {
            OpenAction open = new OpenAction();
            open.setFilesToOpen(new File[] { wav });
            engine.execute(open);
            AudioFile file = engine.getSession().getCurrentFile();
            SelectionInfo sInfo = file.getSelection();
            // Samples 0 to 100 are selected; after toggling and cutting, the reopened file must
            // hold just those first 100 ramp samples.
            sInfo.addSelection(new TimeRangeSelection(sInfo, 0, 100, file.getAllChannelsMask()));

            // actions made after the file was opened know the current file
            engine.execute(ToggleSelectionAction.class);
            engine.execute(CutAction.class);
            engine.execute(new SaveAction(engine.getController()));
            assertFalse(file.isModified());
            engine.execute(CloseAction.class);
            open.setFilesToOpen(new File[] { wav });
            engine.execute(open);
            assertArrayEquals(Arrays.copyOf(ramp(1000), 100), samples(engine.getSession().getCurrentFile()), 0f);

            // with no menu bar of its own, Close saves through a Save action of the engine
            engine.execute(SelectAllAction.class);
            engine.execute(SilenceAction.class);
            // press only starts polling in the background, so it must come before Close, whose
            // execution shows the dialog it answers.
            press("Save");
            engine.execute(CloseAction.class);
            assertTrue(engine.getSession().getFiles().isEmpty());
            open.setFilesToOpen(new File[] { wav });
            engine.execute(open);
            // The silence was saved, so the 100 samples read back as zeros.
            assertArrayEquals(new float[100], samples(engine.getSession().getCurrentFile()), 0f);

            // waiting leaves nothing behind in the pool, so a later wait (as Quit does) returns
            CloseAction probe = new CloseAction();
            // The wait runs in its own thread so that a hang fails the assertion after 10 seconds
            // instead of blocking the test.
            Thread wait = new Thread(() -> ActionPool.waitForAllActions(probe, false));
            wait.start();
            wait.join(10000);
            assertFalse(wait.isAlive());
            ActionPool.removeActiveAction(probe);
        } finally {
            // In finally so the engine is released even when an assertion fails.
            engine.dispose();
        }
    }
}
