/*
 * Builds a plain-text report of runtime, memory, graphics, system properties, disk space,
 * environment and Java Sound devices, and shows it in a modal, read-only, scrollable dialog. The
 * report is built in a field initializer, before the constructor body runs, and kept in
 * systemInfo. The text area and the clipboard copy both read it from there. The GC button collects
 * garbage on a background thread, then rebuilds the report on the event dispatch thread and
 * re-enables itself. Audio devices are enumerated on a separate daemon thread with a bounded wait,
 * so a driver that hangs cannot hold up the report forever.
 */
package ch.tachyon.sonics.gui.help;

import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.ThreadUtils;
import ch.tachyon.tunnel.utils.Utils;

import java.awt.BorderLayout;
import java.awt.BufferCapabilities;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.DisplayMode;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.EnumControl;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.TableLayout;
import org.welrano.common.utils.Platform;
import org.welrano.common.utils.ReflectUtils;

/**
 * Show system information.
 */
public class SystemInfoDialog extends JDialog {
    /**
     * Serves both as the column count for the scroller's preferred size and as the hard line width
     * used by wrap, so changing it affects both.
     */
    private static final int NB_COLUMNS = 120;

    private JTextArea area;

    /**
     * Runs after the superclass constructor but before the constructor body, so the text is ready
     * when the area is filled. It includes user properties and environment variables.
     */
    private String systemInfo = getSystemInfo(true, true);

    /**
     * Creates a new system info dialog attached to the given parent window
     * 
     * @param owner
     *            the parent window
     */
    public SystemInfoDialog(Dialog owner) {
        super(owner, "System Information", true);
        setResizable(true);
        Container pane = getContentPane();
        pane.setLayout(new BorderLayout());

        area = new JTextArea();
        area.setEditable(false);
        area.setText(systemInfo);
        // Puts the caret at the start so the scroller shows the top of the report.
        area.setCaretPosition(0);
        JScrollPane scroller = new JScrollPane(area);
        // The owner must be displayable: getGraphics returns null otherwise, and dispose would
        // then fail. The context is only needed for measuring and is released right after.
        Graphics2D ownerGraphics = (Graphics2D) owner.getGraphics();
        scroller.setPreferredSize(AwtTools.getTypicalDimension(ownerGraphics, NB_COLUMNS, 60, 0, 0));
        ownerGraphics.dispose();
        pane.add(scroller, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        buttonPanel.setLayout(new TableLayout(3, gbc));
        pane.add(buttonPanel, BorderLayout.SOUTH);

        Action copyAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                copy();
            }
        };
        JButton btnCopy = new JButton(copyAction);
        btnCopy.setText("Copy to Clipboard");
        btnCopy.setMnemonic(KeyEvent.VK_O);
        btnCopy.setToolTipText("Copy the system information to the clipboard so you can paste it in a text editor");
        JPanel copyPanel = new JPanel();
        copyPanel.setLayout(new FlowLayout());
        copyPanel.add(btnCopy);
        buttonPanel.add(copyPanel);

        Action gcAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                gc(e);
            }
        };
        final JButton btnGc = new JButton(gcAction);
        btnGc.setText("GC");
        btnGc.setMnemonic(KeyEvent.VK_G);
        btnGc.setToolTipText("Attempt to force garbage collection and refresh displayed information");
        JPanel gcPanel = new JPanel();
        gcPanel.setLayout(new FlowLayout());
        gcPanel.add(btnGc);
        buttonPanel.add(gcPanel);

        Action closeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        };
        // Declared final because the window listener below refers to it.
        final JButton btnClose = new JButton(closeAction);
        btnClose.setText("Close");
        btnClose.setMnemonic(KeyEvent.VK_C);
        // Escape activates Close, and as the default button Close also answers Enter.
        AwtTools.addKeyboardShortcut(btnClose, KeyEvent.VK_ESCAPE);
        JPanel closePanel = new JPanel();
        closePanel.setLayout(new FlowLayout());
        closePanel.add(btnClose);
        buttonPanel.add(closePanel);

        getRootPane().setDefaultButton(btnClose);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                // Each time the dialog is activated, keyboard focus goes back to Close.
                btnClose.requestFocusInWindow();
            }
        });
    }

    /**
     * Returns the system information as a <code>String</code>.
     * 
     * @return as a <code>String</code> the JRE version, the JRE vendor, the OS name, the OS version, the memory of the JVM, the screen resolution, the color depth and the list of audio devices
     */
    public static String getSystemInfo(boolean includeUserInfo, boolean includeEnv) {
        // Sections are appended in a fixed order: runtime, toolkit, sorted system properties,
        // filesystem roots (Java 6 and later only), environment (only when includeEnv is set),
        // then audio. Each item starts with a newline and a space, so the text has no trailing
        // newline. These property keys are left out when includeUserInfo is false.
        Set<String> userProps = new HashSet<String>(Arrays.asList("user.dir", "user.home", "user.name"));

        StringBuilder info = new StringBuilder();

        info.append("Runtime information");

        info.append("\n Platform: ");
        info.append(Platform.getPlatform().toString());

        info.append("\n Architecture: ");
        info.append(System.getProperty("os.arch"));

        Runtime runtime = Runtime.getRuntime();

        info.append("\n Number of CPU cores: ");
        info.append(runtime.availableProcessors());

        long total = runtime.totalMemory();
        long max = runtime.maxMemory();

        long free = runtime.freeMemory();
        info.append("\n Used memory: ");
        info.append(formatMem(total - free));

        // Free memory here counts the free part of the current heap plus the room the heap can
        // still grow. For example, with max 1024 MB, total 256 MB and free 56 MB, used is 200 MB
        // and free becomes 56 + 768 = 824 MB.
        free += max - total;
        info.append("\n Free memory: ");
        info.append(formatMem(free));

        info.append("\n Available memory: ");
        // This is the heap limit, not what is left.
        info.append(formatMem(runtime.maxMemory()));

        info.append("\n Current heap size: ");
        info.append(formatMem(total));

        info.append("\n Java: ");
        info.append(System.getProperty("java.vm.name") + " " + System.getProperty("java.version") + " ["
                + System.getProperty("java.specification.version") + "]" + " ("
                + System.getProperty("java.vendor") + ")");

        // Any failure here is logged and costs only the VM arguments line.
        try {
            RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
            List<String> arguments = runtimeMxBean.getInputArguments();

            // The newline goes in separately so that wrap counts columns from the start of this
            // line.
            info.append("\n");
            info.append(wrap(" VM Arguments: " + arguments.toString()));
        } catch (Throwable ex) {
            Debug.error(ex);
        }

        info.append("\n\nToolkit information");
        Toolkit toolkit = Toolkit.getDefaultToolkit();

        info.append("\n Screen resolution: ");
        info.append(toolkit.getScreenResolution());

        info.append("\n Screen size: ");
        info.append(toolkit.getScreenSize().width + "x" + toolkit.getScreenSize().height);

        info.append("\n Color model: ");
        info.append(toolkit.getColorModel());

        try {
            GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

            info.append("\n Graphics memory: ");
            // A value of -1 means the device cannot report its accelerated memory.
            if (gd.getAvailableAcceleratedMemory() == -1) {
                info.append("unknown");
            } else {
                // The mask reads the int as unsigned 32-bit. For example, -2147483648 becomes
                // 2147483648, which formatMem shows as "2 GB".
                info.append(formatMem(gd.getAvailableAcceleratedMemory() & 0xFFFFFFFFL));
            }

            info.append("\n Bit depth: ");
            final DisplayMode dm = gd.getDisplayMode();
            info.append(dm == null ? "<unknown display mode>" : dm.getBitDepth());

            info.append("\n Refresh rate: ");
            info.append(dm == null ? "<unknown display mode>" : dm.getRefreshRate());
        } catch (Throwable ex) {
            // Unlike the VM arguments block, a failure here is also written into the report.
            ex.printStackTrace();
            info.append("\n " + ex.toString());
        }

        // A separate try means a buffer-capabilities failure does not discard the graphics lines
        // already added.
        try {
            BufferCapabilities caps = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBufferCapabilities();

            info.append("\n Page flipping: ");
            // Reported true whenever page flipping is supported, with or without full-screen mode.
            info.append(caps.isPageFlipping());

            info.append("\n Offscreen image acceleration: ");
            info.append(caps.getBackBufferCapabilities().isAccelerated());
            info.append("\n Offscreen image volatile: ");
            info.append(caps.getBackBufferCapabilities().isTrueVolatile());

            info.append("\n Onscreen image acceleration: ");
            info.append(caps.getFrontBufferCapabilities().isAccelerated());
            info.append("\n Onscreen image volatile: ");
            info.append(caps.getFrontBufferCapabilities().isTrueVolatile());
        } catch (Throwable ex) {
            ex.printStackTrace();
            info.append("\n " + ex.toString());
        }

        info.append("\n\nSystem properties");
        Properties sProps = System.getProperties();
        // The TreeMap sorts keys alphabetically. Properties.getProperty returns null for a
        // non-String value, which format renders as "null". Escaping keeps each property on one
        // line; for example, a line separator value shows as the two characters \n.
        Map<String, String> props = new TreeMap<String, String>();
        for (Object key : sProps.keySet()) {
            Object value = sProps.getProperty(String.valueOf(key));
            props.put(format(key), format(value));
        }
        for (String key : props.keySet()) {
            // Keys are lowercased before the check, so "USER.NAME" would be excluded too. This
            // filter applies only to system properties.
            if (!includeUserInfo && userProps.contains(key.toLowerCase())) {
                continue;
            }
            String value = props.get(key);
            info.append("\n");
            info.append(wrap(" " + key + "=" + value));
        }

        if (!Platform.isBelowJava16()) {
            // DiskSpaceInfo: File.getUsableSpace(), File.getFreeSpace(),
            // File.getTotalSpace()
            info.append("\n\nFilesystem Roots");
            for (File root : File.listRoots()) {
                // The space methods are reached through ReflectUtils rather than called directly.
                // The results are unboxed to long, so a null result would throw here.
                long usableSpace = (Long)ReflectUtils.invokeMethod(File.class, root, "getUsableSpace", null, null);
                long freeSpace = (Long)ReflectUtils.invokeMethod(File.class, root, "getFreeSpace", null, null);
                long totalSpace = (Long)ReflectUtils.invokeMethod(File.class, root, "getTotalSpace", null, null);

                // Each root shows usable, free and total space, in that order.
                info.append("\n " + root.getAbsolutePath() + " " + formatMem(usableSpace) + " / "
                        + formatMem(freeSpace) + " / " + formatMem(totalSpace));
            }
        }

        if (includeEnv) {
            info.append("\n\nEnvironment variables");
            Map<String, String> env = System.getenv();
            // The environment entries are printed in map iteration order, not sorted.
            for (String key : env.keySet()) {
                String value = env.get(key);
                info.append("\n");
                info.append(wrap(" " + key + "=" + value));
            }
        }

        info.append("\n\nAudio information");
        dumpJavaSoundInfo(info);

        return info.toString();
    }

    /**
     * Integer and Long values get grouping and no decimals, for example 1234567 becomes
     * "1,234,567". Float and Double keep one to three decimals, for example 3 becomes "3.0" and
     * 1.23456 becomes "1.235". Separators follow the default locale. Strings have newline, tab and
     * carriage return escaped; anything else goes through String.valueOf, so null yields "null".
     */
    private static String format(Object obj) {
        if (obj instanceof Integer || obj instanceof Long) {
            Long value = ((Number)obj).longValue();
            DecimalFormat format = new DecimalFormat("#,##0");
            return format.format(value);

        } else if (obj instanceof Float || obj instanceof Double) {
            Double value = ((Number)obj).doubleValue();
            DecimalFormat format = new DecimalFormat("#,##0.0##");
            return format.format(value);
        } else {
            if (obj instanceof String) {
                String str = (String)obj;
                str = str.replace("\n", "\\n").replace("\t", "\\t").replace("\r", "\\r");
                return str;
            }
            return String.valueOf(obj);
        }
    }

    /**
     * The value is divided by 1024 while it is at least 1300 and a larger unit remains, so 1200
     * bytes stays "1200 B" while 2048 becomes "2 KB". For example, 1610612736 goes to 1572864 KB,
     * then 1536 MB, then "1.5 GB". TB is the cap, and at most two decimals are shown.
     */
    private static String formatMem(double mem) {
        String[] units = { "B", "KB", "MB", "GB", "TB" };
        double value = mem;
        int unitIndex = 0;
        for (; value >= 1300 && unitIndex < units.length - 1; unitIndex++) {
            value /= 1024;
        }

        DecimalFormat format = new DecimalFormat("#0.##");
        return format.format(value) + " " + units[unitIndex];
    }

    /**
     * A newline is inserted every NB_COLUMNS characters, ignoring word boundaries and existing
     * newlines. The offset moves by NB_COLUMNS + 1 to step over each inserted newline. For a
     * 250-character string, breaks go in after character 120 and then at offset 241, giving lines
     * of 120, 120 and 10 characters.
     */
    private static String wrap(String str) {
        int offset = NB_COLUMNS;
        while (str.length() - offset > 0) {
            str = str.substring(0, offset) + "\n" + str.substring(offset);
            offset += NB_COLUMNS + 1;
        }
        return str;
    }

    /**
     * The buffer is a StringBuffer because the dumper thread writes it while the calling thread
     * reads it. blocked is cleared only when the mixer loop runs to the end, so an uncaught throw
     * inside run is also reported as a time-out. The thread is a daemon so that a hung driver call
     * does not keep the JVM alive.
     */
    private static void dumpJavaSoundInfo(final StringBuilder target) {
        final StringBuffer info = new StringBuffer();
        final AtomicBoolean blocked = new AtomicBoolean(true);

        Thread soundDumper = new Thread("JavaSound Dumper") {
            @Override
            public void run() {

                for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
                    info.append("\n Mixer: " + mixerInfo);
                    Mixer mixer = AudioSystem.getMixer(mixerInfo);

                    try {
                        Line.Info[] lineInfos = mixer.getSourceLineInfo();
                        dumpLineInfos(mixer, lineInfos, "Output", "Capture", info);

                        lineInfos = mixer.getTargetLineInfo();
                        dumpLineInfos(mixer, lineInfos, "Input", "Playback", info);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        info.append("\n  *** Mixer not available: " + ex.getClass().getName() + ": "
                                + ex.getMessage());
                    }
                }
                blocked.set(false);
            }
        };
        soundDumper.setDaemon(true);
        soundDumper.start();

        ThreadUtils.join(soundDumper, 8000);

        // Partial output is kept on a time-out. Empty output can only mean no mixers, because
        // every mixer appends at least its own line.
        if (blocked.get()) {
            target.append(info);
            target.append("\n Failed to get audio information (operation timed out)");
        } else if (info.length() > 0) {
            target.append(info);
        } else {
            target.append("\n No audio device found. Playback and recording are not possible on this system");
        }
    }

    /**
     * For each line info, a description is written: data lines also list every supported format,
     * and ports use portPrefix. The line is then obtained, without being opened, to report its
     * implementation class and controls. Clip lines list no controls. A LineUnavailableException
     * ends the current mixer in the caller's catch.
     */
    private static void dumpLineInfos(Mixer mixer, Line.Info[] lineInfos, String linePrefix, String portPrefix,
            StringBuffer info) throws LineUnavailableException {

        for (final Line.Info lineInfo : lineInfos) {
            Line line;

            if (lineInfo instanceof DataLine.Info) {
                info.append("\n   " + linePrefix + " line: " + lineInfo);
                DataLine.Info dlInfo = (DataLine.Info)lineInfo;

                for (AudioFormat format : dlInfo.getFormats()) {
                    info.append("\n     " + linePrefix + format.toString());
                }
            } else if (lineInfo instanceof Port.Info) {
                info.append("\n   " + portPrefix + " port: " + lineInfo);
            } else {
                info.append("\n   Unknown stuff: " + lineInfo);
            }

            line = mixer.getLine(lineInfo);
            info.append("\n     Type: " + line.getClass().getName());

            if (line instanceof Clip) {
                continue;
            }
            for (Control control : line.getControls()) {
                dumpControlInfo(control, "    ", info);
            }
        }
    }

    /**
     * The type is named, and enum controls list their values. Compound controls recurse into their
     * members, adding two spaces of indentation per level.
     */
    private static void dumpControlInfo(Control control, String prefix, StringBuffer info) {
        StringBuilder details = new StringBuilder();
        if (control instanceof BooleanControl) {
            details.append("boolean");
        } else if (control instanceof FloatControl) {
            details.append("float");
        } else if (control instanceof CompoundControl) {
            details.append("compound");
        } else if (control instanceof EnumControl) {
            EnumControl econtrol = (EnumControl)control;
            details.append(Arrays.toString(econtrol.getValues()));
        } else {
            details.append("unknown");
        }
        info.append("\n " + prefix + control.getType() + " (" + details + ") Control: " + control);

        if (control instanceof CompoundControl) {
            CompoundControl ccontrol = (CompoundControl)control;
            for (Control next : ccontrol.getMemberControls()) {
                dumpControlInfo(next, prefix + "  ", info);
            }
        }
    }

    /**
     * The copy reads systemInfo, which reflects the last GC refresh. The selection is passed as
     * both the contents and their owner.
     */
    private void copy() {
        final StringSelection ss = new StringSelection(systemInfo);
        final Clipboard c = Toolkit.getDefaultToolkit().getSystemClipboard();
        c.setContents(ss, ss);
        JOptionPane.showMessageDialog(this, "The System Information have been copied", "Copy to Clipboard",
                JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The button stays disabled until the refresh finishes, so runs cannot overlap. The two
     * collections with pauses run off the event thread. The rebuild and all component updates go
     * back through invokeLater because they touch Swing state.
     */
    private void gc(ActionEvent e) {
        final AbstractButton caller = (AbstractButton)e.getSource();
        caller.setEnabled(false);

        new Thread() {
            @Override
            public void run() {
                Utils.forceGC();
                ThreadUtils.sleep(250);
                Utils.forceGC();
                ThreadUtils.sleep(250);

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        systemInfo = getSystemInfo(true, true);
                        area.setText(systemInfo);
                        area.setCaretPosition(0);
                        area.invalidate();
                        caller.setEnabled(true);
                    }
                });
            }
        }.start();
    }

    /**
     * Hiding the modal dialog returns control to the code that showed it, and dispose releases its
     * native window resources.
     */
    private void close() {
        setVisible(false);
        dispose();
    }

}
