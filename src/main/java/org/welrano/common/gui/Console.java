package org.welrano.common.gui;

import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A window showing what the program writes to the standard output and error streams.
 */
public class Console {

    private Console() {
        // prevents instantiation of this utility class
    }

    /**
     * Opens the console window and sends System.out and System.err to it, a line at a time.
     * 
     * @param copyToStd Whether the text also goes on to the original standard streams
     */
    public static void redirectStdOutAndStdErr(boolean copyToStd) {
        final JTextArea area = new JTextArea(25, 100);
        area.setEditable(false);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("Console");
                frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
                frame.add(new JScrollPane(area));
                frame.pack();
                frame.setVisible(true);
            }
        });

        System.setOut(new PrintStream(new AreaStream(area, copyToStd ? System.out : null), true));
        System.setErr(new PrintStream(new AreaStream(area, copyToStd ? System.err : null), true));
    }

    /**
     * Collects bytes and appends them to the area, on the Swing thread, at each flush.
     */
    private static class AreaStream extends OutputStream {
        private final JTextArea area;
        private final PrintStream copy;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        AreaStream(JTextArea area, PrintStream copy) {
            this.area = area;
            this.copy = copy;
        }

        @Override
        public synchronized void write(int b) {
            buffer.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            buffer.write(b, off, len);
        }

        @Override
        public synchronized void flush() {
            if (buffer.size() == 0)
                return;
            if (copy != null) {
                copy.write(buffer.toByteArray(), 0, buffer.size());
                copy.flush();
            }
            final String text = buffer.toString();
            buffer.reset();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    area.append(text);
                    area.setCaretPosition(area.getDocument().getLength());
                }
            });
        }
    }
}
