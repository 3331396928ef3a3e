/*
 * Checks that the update check downloads an installer from a local HTTP server, refuses a
 * corrupted download, and starts the installer otherwise. The test compiles a stub installer into
 * a jar and serves it together with installer.sha1, which holds what the action's own main method
 * prints. It calls the action's process method directly on a freshly loaded copy of the class,
 * while a Swing timer answers Yes to its question.
 */
package ch.tachyon.sonics.action.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.TachyonSonics;
import ch.tachyon.sonics.data.Session;

import com.sun.net.httpserver.HttpServer;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.tools.ToolProvider;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welrano.common.utils.AppUtils;
import org.welrano.common.utils.IProgressMonitor;

public class CheckForUpdatesActionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Controller controller = new Controller(new Session(), null);
    /**
     * Written by the timer on the Swing thread and read on the test thread, hence volatile.
     */
    private volatile boolean asked;

    /**
     * Runs the process part as ActionBase does on its pool thread, answering Yes to the question.
     * guiPostProcess (quit, which ends the JVM) follows only a true result and is left out.
     */
    private boolean process(Class<?> type) throws Exception {
        Method process = type.getDeclaredMethod("process", ActionEvent.class, IProgressMonitor.class);
        // getDeclaredMethod finds the method whatever its access, and setAccessible allows the
        // call from here.
        process.setAccessible(true);
        asked = false;
        // Every 100 ms on the Swing thread, any showing dialog is answered Yes by setting its
        // option pane's value.
        Timer yes = new Timer(100, e -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window instanceof JDialog) {
                    asked = true;
                    ((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).setValue(JOptionPane.YES_OPTION);
                }
            }
        });
        yes.start();
        try {
            return (Boolean) process.invoke(type.getConstructor(Controller.class).newInstance(controller), null,
                    controller.getProgressManager().createProgressMonitor("Check"));
        } finally {
            yes.stop();
            // Runs even when process fails, and requires that the question was shown on each call.
            assertTrue(asked);
        }
    }

    @Test(timeout = 60000)
    public void startsOnlyAVerifiedInstaller() throws Exception {
        Assume.assumeFalse("needs a display (xvfb-run)", GraphicsEnvironment.isHeadless());
        Path dir = folder.getRoot().toPath(), record = dir.resolve("args.txt");
        Path classes = folder.newFolder("classes").toPath();
        // Compiles the stub from a path relative to the working directory; a result of 0 means the
        // compiler succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
                "stubs/update-server/Installer.java"));
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar, new Manifest(new ByteArrayInputStream(
                ("Manifest-Version: 1.0\nMain-Class: Installer\nRecord-File: " + record + "\n").getBytes())))) {
            out.putNextEntry(new JarEntry("Installer.class"));
            out.write(Files.readAllBytes(classes.resolve("Installer.class")));
        }
        Files.write(dir.resolve("installer.jar"), jar.toByteArray());

        // Port 0 takes any free port on loopback; the URL property below uses the port actually
        // bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/updates/", exchange -> {
            // Drops the 9 characters of /updates/ and serves the rest as a file name from the
            // folder, so /updates/installer.jar gives installer.jar.
            byte[] body = Files.readAllBytes(dir.resolve(exchange.getRequestURI().getPath().substring(9)));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
        Logger logger = Logger.getLogger(CheckForUpdatesAction.class.getName());
        logger.addHandler(handler);
        System.setProperty("ch.tachyon.sonics.updates.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/updates");
        try {
            // loaded anew, so that it reads the property even when another test loaded it before
            Class<?> type = new ClassLoader(getClass().getClassLoader()) {
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    // Only CheckForUpdatesAction and classes whose names start with its name, such
                    // as its nested classes, are defined here again; every other class comes from
                    // the parent.
                    if (!name.startsWith(CheckForUpdatesAction.class.getName())) return super.loadClass(name, resolve);
                    try {
                        byte[] code = getParent().getResourceAsStream(name.replace('.', '/') + ".class").readAllBytes();
                        return defineClass(name, code, 0, code.length);
                    } catch (IOException ex) {
                        throw new ClassNotFoundException(name, ex);
                    }
                }
            }.loadClass(CheckForUpdatesAction.class.getName());
            PrintStream stdout = System.out;
            ByteArrayOutputStream hash = new ByteArrayOutputStream();
            // What main prints goes to the buffer while it runs and is then served as
            // installer.sha1.
            System.setOut(new PrintStream(hash, true));
            try {
                type.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
            } finally {
                System.setOut(stdout);
            }
            Files.write(dir.resolve("installer.sha1"), hash.toByteArray());

            // a corrupted download is refused with the message, and nothing is started
            Files.write(dir.resolve("installer.jar"), new byte[] { 1 });
            assertFalse(process(type));
            // The handler buffers its records, so it is flushed before the log is read.
            handler.flush();
            assertTrue(log.toString(), log.toString().contains("SEVERE: An installer was found, but it is corrupted"));
            assertFalse(Files.exists(record));

            Files.write(dir.resolve("installer.jar"), jar.toByteArray());
            assertTrue(process(type));
            // The record may appear only after process returns, so the test polls until it exists
            // and is not empty; the test timeout ends the wait if it never does.
            while (!Files.exists(record) || Files.size(record) == 0) {
                Thread.sleep(100);
            }
            // The record holds one line, the absolute path of the application directory.
            assertEquals(Collections.singletonList(AppUtils.getApplicationDirectory(TachyonSonics.class).getAbsolutePath()),
                    Files.readAllLines(record));
        } finally {
            // The logger and the system property are global to the JVM, so they are reset even
            // when the test fails, and the server is stopped at once.
            logger.removeHandler(handler);
            System.clearProperty("ch.tachyon.sonics.updates.url");
            server.stop(0);
        }
    }
}
