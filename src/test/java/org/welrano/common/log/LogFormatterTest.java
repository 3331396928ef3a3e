/*
 * Checks LogFormatter's single-line layout for a record with parameters and a thrown exception. It
 * also checks that LogFormatter.setup installs handlers on the root logger, that EventTrace keeps
 * the formatted recent entries, and that a repeated setup does not add handlers twice. The second
 * test saves the root logger's handlers and puts them back in a finally block so other tests see
 * the usual logging.
 */
package org.welrano.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import ch.tachyon.tunnel.utils.Debug;

public class LogFormatterTest {

    @Test
    public void formatsOneLinePlusStackTrace() {
        LogRecord record = new LogRecord(Level.WARNING, "Using only {0} of {1} cores");
        record.setParameters(new Object[] { 2, 8 });
        // A fully qualified class is given, but the expected line shows only the simple name
        // MtContext.
        record.setSourceClassName("ch.tachyon.tunnel.engine.bridges.mthread.MtContext");
        record.setSourceMethodName("getNbThreads");
        record.setThrown(new IllegalStateException("bad"));
        // \R matches any line break, so the check does not depend on the platform's line
        // separator.
        String[] lines = new LogFormatter().format(record).split("\\R");
        String thread = Thread.currentThread().getName();
        // The expected layout is time with milliseconds, level, thread name in brackets,
        // Class.method, and the message with {0} and {1} filled in as 2 and 8.
        assertTrue(lines[0], lines[0].matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3} WARNING \\[" + thread
                + "\\] MtContext\\.getNbThreads: Using only 2 of 8 cores"));
        assertEquals("java.lang.IllegalStateException: bad", lines[1]);
        // The exception is created inside this test method, so its first stack frame names this
        // class.
        assertTrue(lines[2].trim().startsWith("at " + getClass().getName()));
    }

    @Test
    public void setupKeepsRecentEntriesForReports() {
        Logger root = Logger.getLogger("");
        Handler[] saved = root.getHandlers();
        try {
            LogFormatter.setup();
            // Calling it again replaces its handlers instead of doubling them.
            LogFormatter.setup();
            Debug.info("Starting thread {0}", 1);
            List<LogEntry> entries = EventTrace.getLogEntries();
            // The entry just logged by Debug.info is expected at the end of the list.
            String last = entries.get(entries.size() - 1).toString();
            // The source expected is the test method that called Debug.info.
            assertTrue(last, last.endsWith(" INFO [" + Thread.currentThread().getName()
                    + "] LogFormatterTest.setupKeepsRecentEntriesForReports: Starting thread 1"));
            // Two matching handlers after two setup calls means the second call replaced them and
            // did not add two more.
            assertEquals(2, countOwn(root.getHandlers()));
        } finally {
            for (Handler handler : root.getHandlers()) {
                root.removeHandler(handler);
            }
            for (Handler handler : saved) {
                root.addHandler(handler);
            }
        }
    }

    /**
     * Counts only handlers of the two types that setup is expected to install.
     */
    private static int countOwn(Handler[] handlers) {
        int result = 0;
        for (Handler handler : handlers) {
            if (handler instanceof EventTrace || handler instanceof ConsoleHandler) {
                result++;
            }
        }
        return result;
    }
}
