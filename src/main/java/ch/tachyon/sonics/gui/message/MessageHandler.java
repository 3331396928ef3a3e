/*
 * Turns java.util.logging records above INFO into Message objects and publishes them to the
 * message panel. The text is the formatted log message, prefixed by a readable exception name when
 * a throwable is attached, and the stack trace becomes HTML details. The level picks the type:
 * WARNING gives WARNING, SEVERE gives ERROR without a throwable or EXCEPTION with one, and any
 * other level that passes the filter gives INFORMATION.
 */
package ch.tachyon.sonics.gui.message;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.welrano.common.utils.StringUtils;

public class MessageHandler extends Handler {

	@Override
	public void publish(LogRecord record) {
		
		// INFO and everything below it (CONFIG, FINE and lower) is dropped; only levels with a
		// higher int value, such as WARNING (900) or SEVERE (1000), go on.
		if (record.getLevel().intValue() <= Level.INFO.intValue()) {
			// ignore
			return;
		}
		
		Message message = new Message();
		
		String text = "";
		
		if (record.getMessage() != null) {
			if (record.getParameters() != null) {
				text = StringUtils.format(record.getMessage(), record.getParameters());
			} else {
				text = record.getMessage();
			}
		}
		
		if (record.getThrown() != null) {
			Throwable ex = record.getThrown();
			
			if (StringUtils.isBlank(text)) {
				text = ex2string(ex);
			} else {
				text = ex2string(ex) + ": " + text;
			}

			text += " (Internal Error)";
			
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			// Package prefixes are stripped to shorten the trace; "java.lang." is removed before
			// "java.", so "java.lang.Foo" becomes "Foo" rather than "lang.Foo".
			final String stackTrace = writer.toString().replace("java.lang.", "").replace("java.", "").replace("javax.", "");				
			// Angle brackets are escaped so trace entries such as "<init>" show literally;
			// MessagePanel.popupMessage later cuts off this exact html/body wrapper by its fixed
			// lengths.
			String result = "<html><body>" + htmlEscape(stackTrace).replace("\n", "<br>") + "</body></html>";
			message.setDetails(result);
		}
		
		message.setText(text);

		MessageType type = MessageType.INFORMATION;

		{
			Level level = record.getLevel();
			if (level.equals(Level.WARNING)) {
				type = MessageType.WARNING;
			} else if (level.equals(Level.SEVERE)) {
				if (record.getThrown() == null) {
					type = MessageType.ERROR;
				} else {
					type = MessageType.EXCEPTION;
				}
			}
		}

		message.setType(type);
		message.publish();
	}
	
	private static String htmlEscape(String s) {
		return s.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	/**
	 * Builds a readable name from the simple class name: it drops a trailing "Exception" or
	 * "Error", then inserts a space before each uppercase letter that follows a non-uppercase one,
	 * e.g. IllegalArgumentException becomes "Illegal Argument".
	 */
	private static String ex2string(Throwable ex) {

		String className = ex.getClass().getSimpleName();
		
		if (className.endsWith("Exception")) {
			className = className.substring(0, className.length() - "Exception".length());
		} else if (className.endsWith("Error")) {
			className = className.substring(0, className.length() - "Error".length()); // remove "Error" suffix
		}
		
		StringBuilder result = new StringBuilder();
		
		// Starting at true adds no space before the first letter and keeps runs of capitals
		// together, e.g. IOException becomes "IO".
		boolean lastUpper = true;
		
		for (int i = 0; i < className.length(); i++) {
			char ch = className.charAt(i);
			boolean upper = Character.isUpperCase(ch);
			
			if (upper && !lastUpper) {
				result.append(' ');
			}
			
			result.append(ch);
			
			lastUpper = upper;
		}
		
		return result.toString();
	}
	
	@Override
	public void flush() {
		// ignore
	}

	@Override
	public void close() throws SecurityException {
		// ignore
	}
}
