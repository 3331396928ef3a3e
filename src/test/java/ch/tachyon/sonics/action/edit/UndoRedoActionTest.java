/*
 * Checks that Delete, Undo and Redo change a mono ramp file, restore its selection and switch each
 * other's enabled states, and that the modified flag follows the save point. The private run
 * drives an action as the application does: it starts the action, waits for the action pool, then
 * flushes the Swing queue, so each assertion sees the finished edit and the updated enabled
 * states.
 */
package ch.tachyon.sonics.action.edit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.tachyon.sonics.ActionPool;
import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class UndoRedoActionTest {

    private final Session session = new Session();
    private final Controller controller = new Controller(session, null);

    /** Runs the action to its end; needs a display (xvfb-run), as actions with menu keys do. */
    private void run(ActionBase action) throws Exception {
        action.setController(controller);
        action.actionPerformed(null);
        ActionPool.waitForAllActions(null, false);
        // enabled states are set on the Swing thread
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    private static float[] content(AudioFile file) throws Exception {
        // Only channel 0 is read, since the test file is mono.
        float[][] data = new float[1][(int) file.getLength()];
        file.getData().read(null, 0, data, data[0].length);
        return data[0];
    }

    @Test
    public void deleteUndoRedo() throws Exception {
        AudioFile file = new AudioFile();
        file.getData().addChannel(0);
        float[][] ramp = new float[1][1000];
        for (int i = 0; i < 1000; i++) {
            // Sample i is i/1000, so after deleting [100, 300) the sample now at 100 is the old
            // sample 300, which is 0.3.
            ramp[0][i] = i / 1000f;
        }
        file.getData().write(null, 0, ramp, 1000);
        file.getData().commit();
        file.getData().baseUndoRedoPoint();
        session.addFile(file);
        session.setCurrentFile(file);

        DeleteAction delete = new DeleteAction();
        UndoAction undo = new UndoAction(session);
        RedoAction redo = new RedoAction(session);
        SelectionInfo sInfo = file.getSelection();
        sInfo.addSelection(new TimeRangeSelection(sInfo, 100, 300, file.getAllChannelsMask()));
        // Both get the controller before the delete runs, because run only sets it on the action
        // it runs.
        undo.setController(controller);
        redo.setController(controller);
        run(delete);
        assertEquals(800, file.getLength());
        assertEquals(0.3f, content(file)[100], 0f);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        run(undo);
        assertArrayEquals(ramp[0], content(file), 0f);
        assertEquals(100, ((TimeRangeSelection) sInfo.getSelections().get(0)).getStartPosition());
        assertEquals(300, ((TimeRangeSelection) sInfo.getSelections().get(0)).getStopPosition());
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());

        run(redo);
        assertEquals(800, file.getLength());
        assertEquals(0.3f, content(file)[100], 0f);
        // After redo the deleted range no longer exists, and the selection is left empty rather
        // than restored.
        assertTrue(sInfo.getSelections().isEmpty());
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        // undo back to the save point is unmodified; an edit after Save and Undo is a change
        file.getData().savePoint();
        run(undo);
        assertTrue(file.getData().isModified());
        run(redo);
        assertFalse(file.getData().isModified());
        run(undo);
        run(delete);
        assertTrue(file.getData().isModified());
        session.dispose();
    }
}
