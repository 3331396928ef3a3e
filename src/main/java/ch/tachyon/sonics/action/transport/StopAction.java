package ch.tachyon.sonics.action.transport;

import ch.tachyon.sonics.action.MenuBar;
import ch.tachyon.sonics.core.PlayState;
import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.core.TransportAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Stop toolbar button and transport menu item
 * 
 *
 */
public class StopAction extends TransportActionBase {

	/**
	 * Constructor
	 */
	public StopAction() {
		super.setText("Stop");
		super.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
		super.setMnemonic(KeyEvent.VK_S);
		super.addKeyboardShortcut(65480);
		this.setEnabled(false);
	}
	
	/**
	 * Get access to this action outside of Swing
	 * @return the stop action of the transport menu
	 */
	static StopAction getInstance() {
		// Reaches the instance through the menu bar, so the transport menu must already be built
		// before this is called.
		return MenuBar.getInstance().getTransportMenu().getStopAction();
	}
	
	/**
	 * Request focus on the toolbar button
	 */
	void requestFocus() {
		// Deferred to the Swing event thread, because the focus request touches a Swing component
		// and the transport listener may run elsewhere.
		SwingUtilities.invokeLater(new Runnable() {
			
			public void run() {
				// No toolbar button without a window (TachyonEngine)
				if (getToolbarButton() != null) getToolbarButton().requestFocusInWindow();
			}
		});
	}
	
	@Override
	protected void init() {
		Transport.getInstance().addTransportAdapter(new TransportAdapter() {
			
			@Override
			public void playStateChanged(Transport transport, PlayState oldState, PlayState newState) {
				// Refreshes on every play-state change, so Stop is enabled whenever the state is
				// anything other than STOP.
				refreshState();
				// Request focus on Stop action whenever playback started
				if (newState == PlayState.PLAY) {
					// Moves focus to the Stop button as soon as playback starts, presumably so the
					// keyboard acts on it.
					requestFocus();
				}
			}
		});
	}
	

	@Override
	protected int getIconSize() {
		return 20;
	}
	
	@Override
	protected boolean guiPreProcess(ActionEvent e) throws Exception {
		// Stop playback in Transport
		Transport transport = Transport.getInstance();
		transport.setPlayState(PlayState.STOP);
		// This state change is not undoable
		return false;
	}
	

	// Private method for refreshing button state
	private void refreshState() {
		PlayState state = Transport.getInstance().getPlayState();
		this.setEnabled(state != PlayState.STOP);
	}
	
}
