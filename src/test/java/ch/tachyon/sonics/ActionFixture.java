/*
 * Test helpers that run an action until the pool and the Swing queue are idle, write a 16-bit mono
 * ramp wav and read it back, and click a dialog's button by polling the shown windows from a
 * daemon thread.
 */
package ch.tachyon.sonics;

import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.data.audio.AudioFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Runs actions to their end, writes and reads audio, answers the dialog an action shows. */
public final class ActionFixture {

    public static void run(Controller controller, ActionBase action) throws Exception {
        action.setController(controller);
        action.actionPerformed(null);
        // Waiting for the pool and then running an empty task with invokeAndWait lets work the
        // action queued on the event thread finish before the caller checks the result.
        ActionPool.waitForAllActions(null, false);
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Sample i is the 16-bit value i / 32768; 65536 samples hold every value once. */
    public static float[] ramp(int n) {
        float[] result = new float[n];
        for (int i = 0; i < n; i++) {
            // The cast wraps at 16 bits, so i = 1 gives 1/32768 and i = 32768 gives -1.
            result[i] = (short) i / 32768f;
        }
        return result;
    }

    /** A mono 16-bit wav of ramp(n). */
    public static File writeWav(File file, int n) throws Exception {
        byte[] bytes = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            // Low byte first, matching the little-endian format below, so sample i reads back as
            // ramp(n)[i].
            bytes[2 * i] = (byte) i;
            bytes[2 * i + 1] = (byte) (i >> 8);
        }
        AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, n), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    public static float[] samples(AudioFile file) throws Exception {
        float[][] data = new float[file.getNbChannels()][(int) file.getLength()];
        // Only the first channel is returned; for the mono files written here that is the whole
        // file.
        file.getData().read(null, 0, data, data[0].length);
        return data[0];
    }

    public static void press(String text) {
        answer(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()), c -> ((AbstractButton) c).doClick());
    }

    /** In the background, waits for a shown component that matches, then acts on it in Swing. */
    public static void answer(Predicate<Component> which, Consumer<Component> act) {
        Thread thread = new Thread(() -> {
            // 400 polls 50 ms apart give up silently after about 20 seconds; the daemon flag keeps
            // an unanswered poll from holding the JVM open.
            for (int i = 0; i < 400; i++) {
                for (Window window : Window.getWindows()) {
                    Component found = window.isShowing() ? find(window, which) : null;
                    if (found != null) {
                        SwingUtilities.invokeLater(() -> act.accept(found));
                        return;
                    }
                }
                LockSupport.parkNanos(50000000L);
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static Component find(Container parent, Predicate<Component> which) {
        for (Component child : parent.getComponents()) {
            // Depth-first: a matching child is returned before its own children are searched.
            Component found = which.test(child) ? child : child instanceof Container ? find((Container) child, which) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
