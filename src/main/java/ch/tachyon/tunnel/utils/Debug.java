package ch.tachyon.tunnel.utils;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logging shortcuts over java.util.logging. Messages use the <code>{0}</code> placeholders of
 * MessageFormat; the record is logged through the logger named after the calling class, with that
 * class and method as its source.
 */
public class Debug {

    private static final StackWalker WALKER = StackWalker.getInstance();

    public static void debug(String message, Object... args) {
        log(Level.FINE, message, args, null);
    }

    public static void info(String message, Object... args) {
        log(Level.INFO, message, args, null);
    }

    public static void warn(String message, Object... args) {
        log(Level.WARNING, message, args, null);
    }

    /**
     * Logs the exception with the message; a <code>{0}</code> in the message stands for it.
     */
    public static void warn(String message, Throwable ex) {
        log(Level.WARNING, message, new Object[] { ex }, ex);
    }

    /**
     * The record has an empty message, so handlers describe the exception alone.
     */
    public static void warn(Throwable ex) {
        log(Level.WARNING, "", null, ex);
    }

    public static void error(String message, Object... args) {
        log(Level.SEVERE, message, args, null);
    }

    /**
     * Logs the exception with the message; a <code>{0}</code> in the message stands for it.
     */
    public static void error(String message, Throwable ex) {
        log(Level.SEVERE, message, new Object[] { ex }, ex);
    }

    public static void error(Throwable ex) {
        log(Level.SEVERE, "", null, ex);
    }

    private static void log(Level level, String message, Object[] args, Throwable ex) {
        // The frame above Debug's own methods is the caller.
        StackWalker.StackFrame caller = WALKER.walk(frames -> frames
                .filter(f -> !f.getClassName().equals(Debug.class.getName()))
                .findFirst().orElse(null));
        String className = (caller == null) ? Debug.class.getName() : caller.getClassName();
        Logger logger = Logger.getLogger(className);
        if (!logger.isLoggable(level)) {
            return;
        }
        LogRecord record = new LogRecord(level, message);
        // An empty argument array means no formatting, so a lone quote in a plain text survives.
        if (args != null && args.length > 0) {
            record.setParameters(args);
        }
        record.setThrown(ex);
        record.setLoggerName(logger.getName());
        record.setSourceClassName(className);
        record.setSourceMethodName(caller == null ? null : caller.getMethodName());
        logger.log(record);
    }
}
