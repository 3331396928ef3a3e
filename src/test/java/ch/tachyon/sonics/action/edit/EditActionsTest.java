/*
 * Runs cut, copy, paste, delete, silence and the paste-special actions on a mono 1000-sample ramp
 * in a session, then compares the file's samples and the clipboard with expected arrays. Each test
 * moves the selection with select and runs an action through the shared fixture. It builds its
 * expectation from slices of the ramp with part and concat, so an expected array is the original
 * ramp cut up and reordered.
 */
package ch.tachyon.sonics.action.edit;

import static ch.tachyon.sonics.ActionFixture.*;
import static org.junit.Assert.*;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.edit.pastespecial.MixPasteAction;
import ch.tachyon.sonics.action.edit.pastespecial.PasteNewFileAction;
import ch.tachyon.sonics.action.edit.pastespecial.SwapAction;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;

import java.nio.FloatBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Clipboard and selection edits on a session without a window; needs a display (menu keys). */
public class EditActionsTest {

    /**
     * JUnit makes a new instance for each test, so each test starts from a fresh session,
     * controller and file.
     */
    private final Session session = new Session();
    private final Controller controller = new Controller(session, null);
    private final float[] ramp = ramp(1000);
    private final AudioFile file = new AudioFile();

    @Before
    public void openRamp() throws Exception {
        // One channel gets the whole ramp; committing and marking the base undo point makes this
        // content the state that Undo returns to.
        file.getData().addChannel(0);
        file.getData().write(null, 0, new float[][] { ramp }, ramp.length);
        file.getData().commit();
        file.getData().baseUndoRedoPoint();
        session.addFile(file);
        session.setCurrentFile(file);
    }

    @After
    public void dispose() {
        session.dispose();
    }

    /** Selects [start, stop), none if empty, with the cursor at start as a mouse drag does. */
    private void select(long start, long stop) {
        SelectionInfo sInfo = file.getSelection();
        // Clearing first makes each call replace the earlier ranges rather than add to them; start
        // == stop leaves only a cursor, which paste and paste-special use as the insertion point.
        sInfo.clear();
        sInfo.setCursorPosition(start);
        if (stop > start) sInfo.addSelection(new TimeRangeSelection(sInfo, start, stop, file.getAllChannelsMask()));
    }

    private static float[] concat(float[]... parts) {
        // The buffer is sized to the summed lengths, so after the puts its backing array is
        // exactly full and can be returned as is.
        FloatBuffer result = FloatBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        Arrays.stream(parts).forEach(result::put);
        return result.array();
    }

    private float[] part(int from, int to) {
        return Arrays.copyOfRange(ramp, from, to);
    }

    @Test
    public void cutUndoRedo() throws Exception {
        select(100, 300);
        run(controller, new CutAction());
        // Removing [100, 300) leaves 800 samples: the first 100 followed by samples 300 to 999.
        float[] cut = concat(part(0, 100), part(300, 1000));
        assertArrayEquals(cut, samples(file), 0f);
        assertArrayEquals(part(100, 300), samples(session.getClipboard().getLocalContent()), 0f);

        run(controller, new UndoAction(session));
        assertArrayEquals(ramp, samples(file), 0f);
        run(controller, new RedoAction(session));
        assertArrayEquals(cut, samples(file), 0f);
    }

    @Test
    public void copyPasteDeleteSilence() throws Exception {
        select(0, 100);
        run(controller, new CopyAction());
        assertArrayEquals(ramp, samples(file), 0f);
        select(500, 500);
        run(controller, new PasteAction());
        assertArrayEquals(concat(part(0, 500), part(0, 100), part(500, 1000)), samples(file), 0f);
        // the pasted part is selected, so Delete takes it out again
        run(controller, new DeleteAction());
        assertArrayEquals(ramp, samples(file), 0f);
        select(10, 20);
        run(controller, new SilenceAction());
        // Silence keeps the length and zeroes only samples 10 to 19.
        assertArrayEquals(concat(part(0, 10), new float[10], part(20, 1000)), samples(file), 0f);
    }

    @Test
    public void pasteSpecial() throws Exception {
        select(0, 100);
        run(controller, new CopyAction());
        select(950, 950);
        run(controller, new MixPasteAction());
        // The 100 copied samples start at 950: their first 50 are added onto samples 950 to 999,
        // and the last 50 (ramp 50 to 99) extend the file to 1050.
        float[] mixed = concat(part(0, 1000), part(50, 100));
        for (int i = 0; i < 50; i++) {
            mixed[950 + i] += ramp[i];
        }
        assertArrayEquals(mixed, samples(file), 0f);

        run(controller, new PasteNewFileAction());
        AudioFile pasted = session.getCurrentFile();
        assertEquals(2, session.getFiles().size());
        assertNotSame(file, pasted);
        assertArrayEquals(part(0, 100), samples(pasted), 0f);

        session.setCurrentFile(file);
        select(200, 250);
        run(controller, new SwapAction());
        // Swap puts the 100 clipboard samples in place of [200, 250), so the file grows to 200 +
        // 100 + 800 = 1100, and the replaced 50 samples become the clipboard.
        assertArrayEquals(concat(part(0, 200), part(0, 100), Arrays.copyOfRange(mixed, 250, 1050)), samples(file), 0f);
        assertArrayEquals(part(200, 250), samples(session.getClipboard().getLocalContent()), 0f);
    }
}
