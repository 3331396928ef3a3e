package org.welrano.common.log;

/**
 * One log record of the {@link EventTrace}, as formatted by the {@link LogFormatter} when it was
 * logged.
 */
public class LogEntry {

    private final String text;

    LogEntry(String text) {
        this.text = text.stripTrailing();
    }

    @Override
    public String toString() {
        return text;
    }
}
