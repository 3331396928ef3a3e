/*
 * Shows the four most recent messages as clickable labels and opens modal dialogs for them. The
 * constructor stores itself in Message.panel and adds a MessageHandler to the root logger, so both
 * log records and Message calls arrive at addMessage, which may run on any thread. addMessage
 * trims the list under the panel's lock and hands the label refresh to the event thread.
 * Double-clicking a label opens its message's dialog, and the dialogVisible flag lets only one
 * automatic error dialog be scheduled at a time. dispose removes the handler but leaves
 * Message.panel set.
 */
package ch.tachyon.sonics.gui.message;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.utils.IDisposable;

/**
 * A panel showing a few messages from the log handler {@link MessageHandler}.
 */
@SuppressWarnings("serial")
public class MessagePanel extends JPanel implements IDisposable {

	private static final int NB_MESSAGES = 4;
	private static final int ICON_SIZE = 16;
	
	/**
	 * A non-breaking space gives empty labels one line of height and pads the end of message
	 * texts.
	 */
	private static final String PAD_STRING = "\u00a0";

	private static final int MIN_WIDTH = 100;

	private final MessageHandler handler = new MessageHandler();
	
	/**
	 * Oldest message first; guarded by the panel's monitor, since addMessage writes it and
	 * labelClicked and updateLabels read it under synchronized (this). The capacity covers the
	 * moment before trimming.
	 */
	private List<Message> messages = new ArrayList<Message>(NB_MESSAGES + 1);

	private final JLabel[] labels = new JLabel[NB_MESSAGES];
	
	/**
	 * Set by addMessage's compareAndSet when it schedules an error dialog and by popupMessage, and
	 * cleared when the dialog returns; while it is true, further errors are only listed.
	 */
	private final AtomicBoolean dialogVisible = new AtomicBoolean(false);
	
	public MessagePanel() {

		setBorder(new TitledBorder("Messages"));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		for (int i = 0; i < NB_MESSAGES; i++) {
			labels[i] = new JLabel(PAD_STRING);
			add(labels[i]);
			
			final int index = i;
			labels[i].addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					labelClicked(index, e);
				}
			});
		}

		Message.panel = this;
		Logger.getLogger("").addHandler(handler); // root logger
	}
	
	@Override
	public Dimension getPreferredSize() {
		Dimension result = super.getPreferredSize();
		// Math.min caps both the preferred and the minimum width at MIN_WIDTH, so long message
		// texts never widen the layout; e.g. a natural width of 400 is reported as 100.
		return new Dimension(Math.min(MIN_WIDTH, result.width), result.height);
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension result = super.getMinimumSize();
		return new Dimension(Math.min(MIN_WIDTH, result.width), result.height);
	}

	private void labelClicked(int index, MouseEvent e) {
		Message clicked;
		synchronized (this) {
			// A click on a label that holds no message yet (fewer than four in the list) does
			// nothing.
			if (index >= messages.size()) {
				return;
			}
			clicked = messages.get(index);
		}

		if (e.getButton() == MouseEvent.BUTTON1) {
			if (e.getClickCount() == 2) {
				popupMessage(clicked);
			}
		}
	}

	public synchronized void addMessage(final Message message) {
		
		messages.add(message);
		while (messages.size() > NB_MESSAGES) {
			messages.remove(0);
		}
		
		// Because of short-circuit evaluation, only errors and exceptions can claim the flag; an
		// error arriving while a dialog is showing is listed but gets no dialog.
		boolean popup = (message.getType() == MessageType.ERROR || message.getType() == MessageType.EXCEPTION) && dialogVisible.compareAndSet(false, true);
		final Message popupMessage = popup ? message : null;
		
		AwtTools.invokeInSwing(new Runnable() {
			public void run() {
				updateLabels(popupMessage);
			}
		});
	}

	private void updateLabels(Message popupMessage) {
		assert SwingUtilities.isEventDispatchThread();

		// Copying the list under the lock lets the labels be updated without holding it while
		// other threads keep adding messages.
		List<Message> snapshot;
		synchronized (this) {
			snapshot = new ArrayList<Message>(messages);
		}
		for (int i = 0; i < NB_MESSAGES; i++) {
			if (i < snapshot.size()) {
				Message message = snapshot.get(i);
				labels[i].setIcon(message.getType().getIcon(ICON_SIZE));
				labels[i].setText(message.getText() + PAD_STRING);
				labels[i].setToolTipText(message.getDetails());
			} else {
				labels[i].setIcon(null);
				labels[i].setText(PAD_STRING);
			}
		}

		if (popupMessage != null) {
			popupMessage(popupMessage);
		}
	}

	/**
	 * Runs on the event thread, from labelClicked, updateLabels or Message.popup; the modal dialog
	 * blocks until it is closed, so dialogVisible stays true for that whole time.
	 */
	void popupMessage(Message popupMessage) {
		dialogVisible.set(true);
		
		StringBuilder message = new StringBuilder();
		
		message.append("<html><body>");
		message.append("<b>");
		message.append(popupMessage.getText());
		message.append("</b>");
		
		if (popupMessage.getDetails() != null) {
			message.append("<br><br>");
			String details = popupMessage.getDetails();
			// HTML details are unwrapped by the fixed lengths of the "<html><body>" and
			// "</body></html>" wrapper that MessageHandler writes, so their body nests inside this
			// dialog's own html.
			if (details.toLowerCase().startsWith("<html>")) {
				details = details.substring("<html><body>".length());
				details = details.substring(0, details.length() - "</body></html>".length());
			}
			message.append(details.replace("\n", "<br>"));
		}
		message.append("<br><br>");
		message.append("</body></html>");
		
		// WARNING gets the warning style, ERROR and EXCEPTION the error style titled "Error" or
		// "Internal Error", and all other types, including SUCCESSFUL and SUGGESTION, the
		// information style.
		int type = JOptionPane.INFORMATION_MESSAGE;
		String title = "Information";
		
		if (popupMessage.getType() == MessageType.WARNING) {
			type = JOptionPane.WARNING_MESSAGE;
			title = "Warning";
		} else if (popupMessage.getType() == MessageType.ERROR || popupMessage.getType() == MessageType.EXCEPTION) {
			type = JOptionPane.ERROR_MESSAGE;
			title = popupMessage.getType() == MessageType.EXCEPTION ? "Internal Error" : "Error";
		}

		JOptionPane.showMessageDialog(AwtTools.getWindow(this), message.toString(), title, type, popupMessage.getType().getIcon(32));
		
		dialogVisible.set(false);
	}

	@Override
	public void dispose() {
		Logger.getLogger("").removeHandler(handler);
	}
}
