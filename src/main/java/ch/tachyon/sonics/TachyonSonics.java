package ch.tachyon.sonics;

import ch.tachyon.sonics.action.MenuBar;
import ch.tachyon.sonics.action.file.OpenAction;
import ch.tachyon.sonics.core.FileTypeSpiUtils;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.gui.SwingPreCompiler;
import ch.tachyon.sonics.gui.TachyonSonicsFrame;
import ch.tachyon.tunnel.utils.Debug;

import java.io.File;
import java.lang.management.ThreadInfo;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.Console;
import org.welrano.common.log.LogFormatter;
import org.welrano.common.utils.AppUtils;
import org.welrano.common.utils.DeadlockDetector;
import org.welrano.common.utils.Platform;
import org.welrano.common.utils.PlatformType;
import org.welrano.common.utils.StringUtils;

/**
 * Desktop entry point. Process-wide settings are applied on the main thread, and the window is
 * built on the event dispatch thread.
 */
public class TachyonSonics {

    // ======================== INIT RELATED =============================== //

    private static void init() {

        // Detect if we are in console mode
        boolean console = System.getProperty("console") != null;

        // Logging - Only set up log formatter now if no console mode is chosen.
        // Otherwise, it will actually not log, as another System.err will be
        // used instead. The log is set up below, after the redirection has occurred.
        if (!console) {
            LogFormatter.setup();
        }

        // Security manager
        setupSecurity();

        // Limit MP3 and OGG caching depending on available memory
        setupCaching();

        // Deadlock detection
        setupDeadlockDetection();

        // Application name
        AppUtils.setAppName(Config.APP_NAME);

        // Application name on Mac OS X
        if (Platform.isMacOsX()) {
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", Config.APP_NAME);
        }

        // AWT tools
        AwtTools.init();

        // Default look and feel
        if (StringUtils.isBlank(System.getProperty("swing.defaultlaf"))) {
            AwtTools.switchToNativeLookAndFeel();
        }

        // Console redirect. No copy to the standard streams
        if (console) {
            Console.redirectStdOutAndStdErr(false);

            // Now it will do the real setup of the log on Console
            LogFormatter.setup();
        }

        // Runs last, after the log is finally set up, including in console mode.
        FileTypeSpiUtils.pushSpiClassPath();

    }

    private static void start(final String[] args) {

        // Build session and frame
        Session session = new Session();
        TachyonSonicsFrame frame = new TachyonSonicsFrame();
        Controller controller = new Controller(session, frame);

        // Now init frame
        frame.init(controller);
        // Let's cover the full desktop
        AwtTools.centerWindowOnScreen(frame);
        // Maximized after centering, so the centered bounds remain the size restored when the user
        // un-maximizes.
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        frame.setVisible(true);

        // Warn user if running under GIJ/GCJ
        if (Platform.getPlatform().equals(PlatformType.LINUX) && Platform.isGcj() && Platform.isBelowJava16() && "Tachyon-Sonics.jar".equals(System.getProperty("gnu.gcj.progname"))) {
            warnAboutGcj(frame);
        }

        // Precompile swing
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                SwingPreCompiler.start();
            }
        });

        // Files from command line
        if (args.length > 0) {
            List<File> files = new ArrayList<File>();
            for (int i = 0; i < args.length; i++) {
                // Skipping jvm arguments
                if (args[i].startsWith("-")) {
                    continue;
                }
                File file = new File(args[i]);
                files.add(file);
            }
            if (!files.isEmpty()) {
                // Open these files using the OpenAction
                final OpenAction openAction = MenuBar.getInstance().getFileMenu().getOpenAction();
                openAction.setFilesToOpen(files.toArray(new File[files.size()]));
                // Deferred to a later event so the frame is fully up before opening. The file list
                // is cleared afterwards so later menu use of the same action does not reopen these
                // files.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        openAction.actionPerformed(null);
                        openAction.setFilesToOpen(null);
                    }
                });

            }
        }

    }

    private static void warnAboutGcj(JFrame parent) {
        JOptionPane.showMessageDialog(
                parent,
                "This application is running on GIJ/GCJ. This JVM is slow, buggy and lacks audio support.\n" +
                        "It is strongly recommanded that you install and use the OpenJDK's JRE version 6\n" +
                        "or greater instead. It offers audio recording and playback support as well as optimal\n" +
                        "performances. The package to install is 'openjdk-X-jre' (where X is the latest version\n" +
                        "number) on Debian, and 'java-X-openjdk.*' on Fedora.", "Warning - Unsupported JVM",
                JOptionPane.WARNING_MESSAGE);
    }

    // ===================== SECURITY RELATED ============================== //

    private static void setupSecurity() {
        // An existing security manager is left in place, and no policy is set in that case.
        if (System.getSecurityManager() != null) {
            Debug.warn("A security manager is already installed. The Application may not be fully functional");
            return;
        }
        // A development policy on the class path makes the working directory the application
        // directory. Otherwise the install directory is used, with separators turned into "/" for
        // use inside the policy file.
        URL policyUrl = TachyonSonics.class.getResource("/application-dev.policy");
        if (policyUrl == null) {
            System.setProperty("ch.tachyon.sonics.app.dir",
                    AppUtils.getApplicationDirectory(TachyonSonics.class).getAbsolutePath().replace(File.separator, "/"));
            policyUrl = TachyonSonics.class.getResource("/application.policy");
        } else {
            System.setProperty("ch.tachyon.sonics.app.dir", new File("").getAbsolutePath());
        }
        System.setProperty("java.security.policy", policyUrl.toString());
        System.setSecurityManager(new SecurityManager());
    }

    // ======================= CACHING RELATED ============================ //

    private static void setupCaching() {
        // Thresholds in bytes: 90 * 1024 * 1024 = 94,371,840 and 200 * 1024 * 1024 = 209,715,200.
        // Below the first on Java 1.6 or later, both properties end up set.
        long maxMem = Runtime.getRuntime().maxMemory();
        // Avoiding MP3/OGG cache usage when less than about 90 Mb is available.
        if (maxMem < 90 * 1024 * 1024 && !Platform.isBelowJava16()) {
            System.setProperty("NoCache", "true");
        }
        // Avoiding heavy caching for MP3/OGG SPI when less than about 200 Mb is
        // available.
        if (maxMem < 200 * 1024 * 1024) {
            System.setProperty("NoHardCache", "true");
        }
    }

    // ================== DEADLOCK DETECTION RELATED ======================== //

    private static void setupDeadlockDetection() {
        DeadlockDetector dld = new DeadlockDetector(new DeadlockDetector.DefaultCallback() {

            @Override
            public void threadsDeadlocked(ThreadInfo[] threads) {
                super.threadsDeadlocked(threads);
                // Exit code 2 marks termination by deadlock, reached after the default callback
                // has handled the threads.
                System.exit(2);
            }
        });
        dld.start();
    }

    // ========================= MAIN ENTRY POINT ========================== //

    public static void main(final String[] args) {

        // Init
        init();

        // Start
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                start(args);
            }
        });

    }

}
