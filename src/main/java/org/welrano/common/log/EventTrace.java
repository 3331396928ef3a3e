package org.welrano.common.log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Log handler keeping the most recent log entries in memory, for reports such as the one of the
 * deadlock detector. {@link LogFormatter#setup()} installs it on the root logger.
 */
public class EventTrace extends Handler {

    /** The number of entries kept; older entries are dropped. */
    private static final int CAPACITY = 100;

    private static final Deque<LogEntry> entries = new ArrayDeque<LogEntry>(CAPACITY);

    public EventTrace() {
        setFormatter(new LogFormatter());
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        // Formatted now, while the logging thread and the message arguments are as logged.
        LogEntry entry = new LogEntry(getFormatter().format(record));
        synchronized (entries) {
            if (entries.size() == CAPACITY) {
                entries.removeFirst();
            }
            entries.addLast(entry);
        }
    }

    /**
     * @return a copy of the recent entries, oldest first
     */
    public static List<LogEntry> getLogEntries() {
        synchronized (entries) {
            return new ArrayList<LogEntry>(entries);
        }
    }

    @Override
    public void flush() {
        // Entries are kept in memory only
    }

    @Override
    public void close() {
        synchronized (entries) {
            entries.clear();
        }
    }
}
