/*
 * Ties one Session to the main window and to a ProgressManager built for that window, and can
 * rebuild the window or shut everything down. rebuildFrame detaches every file from the session
 * and disposes the old window. It then builds a new window with the old size, position and
 * extended state, and re-adds the files. quit disposes the transport and the session before it
 * touches the window.
 */
package ch.tachyon.sonics;

import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.gui.TachyonSonicsFrame;
import ch.tachyon.sonics.gui.progress.ProgressManager;
import ch.tachyon.tunnel.utils.ThreadUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Controller {

    private Session session;
    private TachyonSonicsFrame frame;
    private ProgressManager progressManager;

    public Controller(Session session, TachyonSonicsFrame frame) {
        this.session = session;
        this.frame = frame;
        progressManager = new ProgressManager(frame);
    }

    public Session getSession() {
        return session;
    }

    public TachyonSonicsFrame getFrame() {
        return frame;
    }

    public ProgressManager getProgressManager() {
        return progressManager;
    }

    public TachyonSonicsFrame rebuildFrame() {
        assert SwingUtilities.isEventDispatchThread();

        // A copy is iterated because the loop removes each file from the session, and the files
        // are re-added from this copy later.
        List<AudioFile> files = new ArrayList<AudioFile>(session.getFiles());
        AudioFile currentFile = session.getCurrentFile();
        for (AudioFile file : files) {
            session.removeFile(file);
            file.clearListeners();
            file.clearViews();
        }
        session.clearListeners();

        int state = frame.getExtendedState();
        // The state is reset to NORMAL before location and size are read, so they are the
        // unmaximized bounds; the saved state is applied again after init.
        frame.setExtendedState(JFrame.NORMAL);
        Point location = frame.getLocation();
        Dimension size = frame.getSize();

        frame.setVisible(false);
        frame.dispose();

        frame = new TachyonSonicsFrame();
        frame.setSize(size);
        frame.setLocation(location);
        // The old ProgressManager was built for the disposed window, so a new one is made for the
        // new frame before init receives this controller.
        progressManager = new ProgressManager(frame);
        frame.init(this);
        frame.setExtendedState(state);
        frame.setVisible(true);

        // Readd files
        for (AudioFile file : files) {
            session.addFile(file);
        }
        if (currentFile != null) {
            session.setCurrentFile(currentFile);
        }

        return frame;
    }

    public void quit() {
        Transport.getInstance().dispose();
        session.dispose();
        // The frame is null when TachyonEngine builds the controller, so in that case only the
        // transport and the session are disposed.
        if (frame == null) {
            return;
        }
        frame.quit();
        // This is a fallback: if the JVM is still running ten seconds after frame.quit, exit(0) is
        // forced. Because it is a daemon thread, it does not keep the JVM alive by itself.
        Thread hardKiller = new Thread("Quit") {

            @Override
            public void run() {
                ThreadUtils.sleep(10 * 1000);
                System.exit(0);
            }
        };
        hardKiller.setDaemon(true);
        hardKiller.start();
    }
}
