package ch.tachyon.sonics.action.transport;

import ch.tachyon.sonics.action.ActionDisplayType;
import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionAdapter;
import ch.tachyon.sonics.data.audio.AudioFile;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Scroll Display Transport Action
 * 
 *
 */
public class ScrollingAction extends TransportActionBase {

	/**
	 * Constructor
	 */
	public ScrollingAction() {
		super.setDetails("Scroll Display", KeyEvent.VK_S);
		super.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_0, 0));
		super.addKeyboardShortcut(KeyEvent.VK_SCROLL_LOCK);
		super.setTooltip("Smoothly scroll the audio display while playing to follow playback cursor");
		// Starts disabled and unchecked; the real state is set by refreshState once a current file
		// is reported.
		this.setEnabled(false);
		this.setSelected(false);
	}

	@Override
	protected void init() {
		// Re-evaluates the state whenever the current file changes, so the checkbox is only usable
		// while a file is open.
		this.session.addSessionListener(new SessionAdapter() {


			public void currentFileChanged(Session session, AudioFile newFile) {
				refreshState();
			}

		});
	}

	@Override
	protected boolean guiPreProcess(ActionEvent e) throws Exception {
		// Get scrolling state selected by user (GUI state changed before this action is executed)
		boolean enabled = super.isSelected();
		// The Transport singleton holds the scrolling flag that playback reads; this action only
		// mirrors it.
		Transport transport = Transport.getInstance();
		// Turn scrolling on/off in Transport
		transport.setScrolling(enabled);
		// Refresh toolbar icon etc.
		refreshState();
		// No undoable change
		return false;
	}

	@Override
	public ActionDisplayType getDisplayType() {
		return ActionDisplayType.CHECKBOX;
	}
	
	// Private method for refreshing button state
	private void refreshState() {
		AudioFile audioFile = this.session.getCurrentFile();
		// Selected state is read back from Transport rather than kept here, so the checkbox always
		// shows what Transport actually does.
		this.setEnabled(audioFile != null);
		this.setSelected(Transport.getInstance().isScrolling());
	}

}
