/*
 * Holds a typed message text with optional details and routes it to the one MessagePanel stored in
 * the static field. publish only adds it to the panel's list, while popup also asks for a dialog.
 * The static helpers format the text with their arguments and publish the result. While no panel
 * has been constructed, publish and popup drop the message without effect.
 */
package ch.tachyon.sonics.gui.message;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.utils.StringUtils;

/**
 * A message.
 */
public class Message {

	/**
	 * Set by the MessagePanel constructor, so the most recently built panel receives every
	 * message; while it is null, messages are discarded.
	 */
	static MessagePanel panel;
	
	private MessageType type;
	private String text;
	private String details;

	public Message() {
	}

	public Message(MessageType type, String text) {
		this.type = type;
		this.text = text;
	}

	public Message(MessageType type, String text, String details) {
		this.type = type;
		this.text = text;
		this.details = details;
	}

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}
	
	public void publish() {
		if (panel != null) {
			panel.addMessage(this);
		}
	}
	
	/**
	 * Adds the message to the panel's list and opens the dialog for it, whatever its type, on the
	 * event thread. addMessage opens the dialog of an error itself, unless one is already showing.
	 */
	public void popup() {
		if (panel != null) {
			panel.addMessage(this);
			if (type != MessageType.ERROR && type != MessageType.EXCEPTION) {
				// Copies the panel into a local so the event-thread task uses the panel seen now,
				// even if the static field is replaced before the task runs.
				final MessagePanel target = panel;
				AwtTools.invokeInSwing(new Runnable() {
					public void run() {
						target.popupMessage(Message.this);
					}
				});
			}
		}
	}
	
	public static void message(MessageType type, String text) {
		message(type, text, null);
	}
	
	public static void message(MessageType type, String text, String details) {
		Message m = new Message(type, text, details);
		m.publish();
	}

	/**
	 * The text goes through StringUtils.format with the arguments; details stay null, so the panel
	 * label gets no tooltip.
	 */
	public static void success(String text, Object... args) {
		message(MessageType.SUCCESSFUL, StringUtils.format(text, args), null);
	}
	
	public static void info(String text, Object... args) {
		message(MessageType.INFORMATION, StringUtils.format(text, args), null);
	}

	public static void warn(String text, Object... args) {
		message(MessageType.WARNING, StringUtils.format(text, args), null);
	}

	public static void error(String text, Object... args) {
		message(MessageType.ERROR, StringUtils.format(text, args), null);
	}
}
