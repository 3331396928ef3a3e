/*
 * Runs the play, pause, stop, loop and play-selection actions against a real engine session
 * holding two generated two-second mono wav files, and checks the transport state and the playback
 * positions that result. The session is opened once in the class setup: the engine is built, each
 * action is bound to its controller, both files are opened, and a listener on the first file
 * records every playback position into a shared list. After each case the transport is stopped and
 * loop, current file, selection, cursor and recorded positions are reset, so the cases do not
 * depend on their order. Player progress is asynchronous, so the cases poll for it with a 30
 * second limit.
 */
package ch.tachyon.sonics.action.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.tachyon.sonics.ActionPool;
import ch.tachyon.sonics.TachyonEngine;
import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.action.file.OpenAction;
import ch.tachyon.sonics.core.PlayState;
import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plays a wav written in a temp folder through the transport actions, on the sound device that
 * ALSA_CONFIG_PATH gives (a null device without a sound card); needs a display (xvfb-run).
 */
public class TransportActionTest {

    /**
     * Sample rate in Hz of the generated files, also used as a count of samples: RATE / 2 is half
     * a second, 22050 samples.
     */
    private static final int RATE = 44100;

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final Transport transport = Transport.getInstance();
    /**
     * Written by the playback listener while the test thread iterates it, hence a copy-on-write
     * list; emptied after each case.
     */
    private static final List<Long> positions = new CopyOnWriteArrayList<Long>();
    private static TachyonEngine engine;
    private static AudioFile file;
    private static AudioFile other;
    private static PlayAction play = new PlayAction();
    private static PauseAction pause = new PauseAction();
    private static StopAction stop = new StopAction();
    private static LoopAction loop = new LoopAction();
    private static PlaySelectionAction selectionOnly = new PlaySelectionAction();

    /** Actions and their listeners live as long as the program: one session for all cases. */
    @BeforeClass
    public static void open() throws Exception {
        File wav = folder.newFile("tone.wav");
        File otherWav = folder.newFile("other.wav");
        // 16-bit mono takes 2 bytes per frame, so 2 * RATE * 2 bytes hold 2 * RATE = 88200 frames,
        // two seconds, the length checked once the file is opened.
        byte[] data = new byte[2 * RATE * 2];
        for (int i = 0; i < data.length; i++) {
            // The cast keeps the low byte of i * 7, so the bytes vary and the signal is not
            // silence.
            data[i] = (byte) (i * 7);
        }
        AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
        for (File f : new File[] { wav, otherWav }) {
            // The frame count is the byte count halved, two bytes per 16-bit mono frame.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / 2),
                    AudioFileFormat.Type.WAVE, f);
        }
        engine = new TachyonEngine();
        for (ActionBase action : new ActionBase[] { play, pause, stop, loop, selectionOnly }) {
            action.setController(engine.getController());
        }
        OpenAction openAction = new OpenAction();
        openAction.setFilesToOpen(new File[] { wav, otherWav });
        // The first opened file is taken as index 0 and the second as index 1 of the session's
        // files.
        engine.execute(openAction);
        file = engine.getSession().getFiles().get(0);
        other = engine.getSession().getFiles().get(1);
        assertEquals(2 * RATE, file.getLength());
        // Only the first file is listened to; positions of the other file are never recorded.
        file.getSelection().addPlaybackListener(info -> positions.add(info.getPlaybackPosition()));
    }

    @After
    public void reset() {
        // Playback is stopped before loop, current file and selection are changed back.
        transport.setPlayState(PlayState.STOP);
        toggle(loop, false);
        engine.getSession().setCurrentFile(file);
        file.getSelection().clear();
        file.getSelection().setCursorPosition(0);
        positions.clear();
    }

    @AfterClass
    public static void close() {
        engine.dispose();
    }

    private static void run(ActionBase action) {
        // The event is null; waiting on the action pool before returning lets the asserts that
        // follow a run see the action's effect.
        action.actionPerformed(null);
        ActionPool.waitForAllActions(null, false);
    }

    private static void toggle(ActionBase action, boolean on) {
        // The selected state is set first and the action then performed, as a toggle button would
        // do.
        action.setSelected(on);
        run(action);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms; the assert fails with the description once 30000 ms have passed
        // without the condition holding.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Whether a played position lower than an earlier one was seen (a new lap). */
    private static boolean wrapped() {
        // Starting at -1 means the first position never counts as a wrap, and -1 entries are
        // skipped; for recorded positions 80000, 85000, 1200 the drop to 1200 returns true.
        long last = -1;
        for (long pos : positions) {
            if (pos >= 0 && pos < last) {
                return true;
            }
            last = pos;
        }
        return false;
    }

    @Test
    public void loopThenPlayToEnd() throws Exception {
        // Playback starts from this cursor, which must be restored once playback ends.
        file.getSelection().setCursorPosition(1000);
        toggle(loop, true);
        run(play);
        await("playback laps", TransportActionTest::wrapped);
        assertEquals(PlayState.PLAY, transport.getPlayState());
        toggle(loop, false);
        // A playback position of -1 means the player for this file has ended.
        await("playback ends", () -> file.getSelection().getPlaybackPosition() == -1);
        assertEquals(PlayState.STOP, transport.getPlayState());
        // back where it started, not where it ended
        assertEquals(1000, file.getSelection().getCursorPosition());
    }

    @Test
    public void pauseHoldsPosition() throws Exception {
        SelectionInfo selection = file.getSelection();
        toggle(loop, true);
        run(play);
        await("playback moves", () -> selection.getPlaybackPosition() > 0);
        run(pause);
        await("player pauses", selection::isPlaybackPaused);
        // The first sleep lets a last position update arrive after the pause; the position read
        // then must not change over the next 300 ms.
        Thread.sleep(200);
        long held = selection.getPlaybackPosition();
        Thread.sleep(300);
        assertEquals(held, selection.getPlaybackPosition());
        // A second pause resumes playback from the held position.
        run(pause);
        await("playback moves on", () -> selection.getPlaybackPosition() != held);
        run(stop);
        assertEquals(PlayState.STOP, transport.getPlayState());
        await("player ends", () -> selection.getPlaybackPosition() == -1);
    }

    @Test
    public void playAnotherFile() throws Exception {
        toggle(loop, true);
        // Pausing from the stopped state leaves the current file's player paused; playing after
        // switching the current file must end that player, set to -1, and start the other file.
        run(pause);
        await("player pauses", file.getSelection()::isPlaybackPaused);
        engine.getSession().setCurrentFile(other);
        run(play);
        await("other file plays", () -> other.getSelection().getPlaybackPosition() > 0);
        assertEquals(PlayState.PLAY, transport.getPlayState());
        assertEquals(-1, file.getSelection().getPlaybackPosition());
    }

    @Test
    public void playSelectionOnly() throws Exception {
        SelectionInfo selection = file.getSelection();
        // A time range starting at RATE / 2 = 22050 over all channels of the file.
        selection.addSelection(new TimeRangeSelection(selection, RATE / 2, RATE, file.getAllChannelsMask()));
        toggle(selectionOnly, true);
        // Turning on play-selection moves the cursor to the start of the selection.
        assertEquals(RATE / 2, selection.getCursorPosition());
        toggle(loop, true);
        run(play);
        await("playback laps", TransportActionTest::wrapped);
        run(stop);
        // Each recorded position is -1 or within [22050, 66150), the upper bound allowing for the
        // cursor running past the selection end.
        for (long pos : positions) {
            // the cursor timer runs on from the last buffer written until the next one
            assertTrue("played at " + pos, pos == -1 || pos >= RATE / 2 && pos < RATE + RATE / 2);
        }
    }
}
