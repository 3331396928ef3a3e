/*
 * Integration tests of the packaged program. One checks that the application policy grants all
 * permissions only to code under the application directory. The other starts the program with a
 * generated wav under a real display. Through polls run on the event thread, it checks the opened
 * file, the plug-ins in the toolbox, the drawing of each view type, a look-and-feel switch and the
 * file chooser.
 */
package ch.tachyon.sonics;

import static org.junit.Assert.*;

import ch.tachyon.sonics.action.MenuBar;
import ch.tachyon.sonics.core.Effect;
import ch.tachyon.sonics.core.EffectLoader;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.view.ChannelViewType;
import ch.tachyon.sonics.gui.SwingPreCompiler;
import ch.tachyon.sonics.gui.file.view.AudioChannelDataPanel;
import ch.tachyon.sonics.gui.toolbox.ToolTreePanel;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.security.*;
import java.security.cert.Certificate;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.sound.sampled.*;
import javax.swing.*;

import org.junit.Assume;
import org.junit.Test;
import org.welrano.common.utils.AppUtils;

/**
 * The packaged program (target/tachyon-sonics.jar, plugins/Core-Plugins.jar) under a display.
 */
public class TachyonSonicsIT {

    @Test
    public void policyGrantsTheApplicationDirectoryOnly() throws Exception {
        // Set before the policy is loaded. The assertion then expects AllPermission for
        // file:/opt/app/lib/a.jar and not for file:/opt/a.jar, its message naming the code base
        // that failed.
        System.setProperty("ch.tachyon.sonics.app.dir", "/opt/app");
        Policy policy = Policy.getInstance("JavaPolicy", new URIParameter(TachyonSonics.class.getResource("/application.policy").toURI()));
        for (String codeBase : new String[] { "file:/opt/app/lib/a.jar", "file:/opt/a.jar" }) {
            ProtectionDomain domain = new ProtectionDomain(new CodeSource(new URL(codeBase), (Certificate[]) null), null);
            assertEquals(codeBase, codeBase.contains("app"), policy.implies(domain, new AllPermission()));
        }
    }

    @Test
    public void startShowsFileToolboxViewsAndSwitchesLookAndFeel() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File wav = File.createTempFile("buzz", ".wav");
        wav.deleteOnExit();
        // 88200 bytes are 44100 16-bit samples, one second. Only the high byte is written, so each
        // 400-byte period of 200 samples holds 20 samples of 10240 and 180 of -1024, about 220.5
        // Hz.
        byte[] data = new byte[88200];
        for (int i = 0; i < data.length; i += 2) {
            data[i + 1] = (byte) (i % 400 < 40 ? 40 : -4); // 220 Hz pulses, rich in harmonics
        }
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), new AudioFormat(44100, 16, 1, true, false), data.length / 2),
                AudioFileFormat.Type.WAVE, wav);
        // The program's own policy would know nothing of the test runner's jars
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {
            }
        });

        TachyonSonics.main(new String[] { wav.getPath() });
        // The menu bar and its controller appear only once the program has started, so both are
        // polled.
        Controller controller = waitFor(() -> MenuBar.getInstance() == null ? null : MenuBar.getInstance().getController());
        AudioFile file = waitFor(() -> controller.getSession().getCurrentFile());
        assertEquals(wav.getAbsoluteFile(), file.getFile().getAbsoluteFile());

        // The toolbox hosts the plug-ins that the packaged Core-Plugins.jar lists, by category
        Set<String> listed = new HashSet<String>();
        try (JarFile jar = new JarFile(new File(AppUtils.getApplicationDirectory(TachyonSonics.class), EffectLoader.CORE_PLUGINS_JAR))) {
            // The service file lists one plug-in class name per whitespace-separated token.
            listed.addAll(Arrays.asList(new String(jar.getInputStream(jar.getEntry("META-INF/services/ch.tachyon.tunnel.Plugins")).readAllBytes())
                    .trim().split("\\s+")));
        }
        Set<String> hosted = new HashSet<String>();
        // collect adds both the category path and the class name of each plug-in. The path form is
        // checked first, then retainAll keeps only the listed class names.
        collect(waitFor(() -> find(controller.getFrame(), ToolTreePanel.class)).getEffects(), "", hosted);
        assertTrue(hosted.contains("Frequency Filters/Butterworth Filter"));
        hosted.retainAll(listed);
        // only the multi-channel pull plug-ins have no bridge to the toolbox
        assertTrue(hosted.size() + " of " + listed.size(), hosted.size() >= listed.size() - 2);

        // Each view type draws the file, each in its own way
        AudioChannelDataPanel panel = waitFor(() -> find(controller.getFrame(), AudioChannelDataPanel.class));
        List<int[]> drawn = new ArrayList<int[]>();
        for (ChannelViewType type : ChannelViewType.values()) {
            onEdt(() -> { file.getView().setViewType(type); return type; });
            // Each view type is painted into an image until it yields pixels unlike every earlier
            // type's, with at least three distinct colours, so a blank or repeated drawing times
            // out.
            drawn.add(waitFor(() -> {
                BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
                panel.paint(image.getGraphics());
                int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
                boolean isNew = drawn.stream().noneMatch(p -> Arrays.equals(p, pixels));
                return isNew && IntStream.of(pixels).distinct().count() >= 3 ? pixels : null;
            }));
        }

        // A switch of look and feel rebuilds the frame with the file; the old message panel's log
        // handler goes
        int handlers = Logger.getLogger("").getHandlers().length;
        JFrame old = controller.getFrame();
        // findFirst().get() fails the test if no look and feel named Business is offered.
        Action business = MenuBar.getInstance().getViewMenu().getLookAndFeelAction().getItems().stream()
                .filter(a -> "Business".equals(a.getValue(Action.NAME))).findFirst().get();
        onEdt(() -> { business.actionPerformed(null); return old; });
        // Polled until the controller holds a frame other than the old one and it is shown.
        JFrame frame = waitFor(() -> controller.getFrame() != old && controller.getFrame().isShowing() ? controller.getFrame() : null);
        waitFor(() -> find(frame, AudioChannelDataPanel.class));
        assertEquals(Arrays.asList(file), controller.getSession().getFiles());
        // Equal counts mean the rebuilt frame's handler replaced the old one instead of adding to
        // it.
        assertEquals(handlers, Logger.getLogger("").getHandlers().length);

        // Substance has the chooser prepared on the event thread, so asking for it there must not wait
        FutureTask<JFileChooser> ask = new FutureTask<JFileChooser>(() -> {
            SwingPreCompiler.setFileChooser(null);
            return SwingPreCompiler.getFileChooser();
        });
        SwingUtilities.invokeLater(ask);
        // The task runs on the event thread, so a chooser that blocks there makes get time out
        // after 20 seconds.
        ask.get(20, TimeUnit.SECONDS);
    }

    private static void collect(List<Effect> effects, String path, Set<String> into) {
        for (Effect effect : effects) {
            if (effect.isCategory()) {
                // Category names build a slash-separated path, such as Frequency
                // Filters/Butterworth Filter.
                collect(effect.getEffectChildren(), path + effect.getName() + "/", into);
            } else {
                into.add(path + effect.getName());
                into.add(effect.getClassName());
            }
        }
    }

    private static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<T>(task);
        SwingUtilities.invokeLater(future);
        // Blocks the calling thread until the task has run on the event thread; an exception it
        // throws comes back wrapped in an ExecutionException.
        return future.get();
    }

    /** Polls the task on the event thread until it gives a value, for at most a minute. */
    private static <T> T waitFor(Callable<T> task) throws Exception {
        // Polls every 200 ms for 60 seconds, about 300 tries; a null result means not ready yet.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            T result = onEdt(task);
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("timed out");
    }

    private static <T> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            // Depth-first, returning the first component of the type, or null.
            T found = type.isInstance(child) ? type.cast(child) : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
