package org.welrano.common.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Formats a log record on one line: time, level, thread, source and message, with the stack
 * trace of its exception, if any, on the following lines. For example:
 * <pre>
 * 14:03:07.123 WARNING [main] AudioFileTypes.getAudioInputStream: Using JavaSound's AudioSystem to open file a.wav
 * </pre>
 */
public class LogFormatter extends Formatter {

    private static final String NEW_LINE = System.getProperty("line.separator");

    /**
     * Sets up logging: the root logger writes through this formatter to the current
     * <code>System.err</code> and keeps its recent records in the {@link EventTrace}. It replaces
     * the console and trace handlers of a previous call, so calling it again after
     * <code>System.err</code> has been redirected logs to the new stream; other handlers stay.
     */
    public static synchronized void setup() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            if (handler instanceof ConsoleHandler || handler instanceof EventTrace) {
                handler.flush();
                root.removeHandler(handler);
            }
        }
        Handler console = new ConsoleHandler();
        console.setFormatter(new LogFormatter());
        root.addHandler(console);
        root.addHandler(new EventTrace());
    }

    @Override
    public String format(LogRecord record) {
        StringBuilder result = new StringBuilder();
        // SimpleDateFormat is not thread-safe, so one is made per record.
        result.append(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(record.getMillis())));
        result.append(' ').append(record.getLevel().getName());
        result.append(" [").append(threadName(record)).append("] ");
        String className = record.getSourceClassName();
        if (className != null) {
            result.append(className.substring(className.lastIndexOf('.') + 1));
            if (record.getSourceMethodName() != null) {
                result.append('.').append(record.getSourceMethodName());
            }
        } else {
            result.append(record.getLoggerName());
        }
        result.append(": ");
        String message = formatMessage(record);
        if (message != null) {
            result.append(message);
        }
        result.append(NEW_LINE);
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            result.append(trace);
        }
        return result.toString();
    }

    /**
     * The record knows only the id of its thread; the name is known when the record is
     * formatted by the thread that logged it, as the console and trace handlers do.
     */
    private static String threadName(LogRecord record) {
        Thread current = Thread.currentThread();
        if (current.getId() == record.getLongThreadID()) {
            return current.getName();
        }
        return "Thread " + record.getLongThreadID();
    }
}
