/*
 * Play toggle button for the session's current file, plus window-wide keys: 'p' switches between
 * play and pause, and Enter between play and stop. The button is enabled whenever a file is
 * current and selected whenever the transport is not stopped, so it stays selected during pause.
 * Listeners refresh this state and move focus to the toolbar button when playback stops or a first
 * file opens. PlayStopAction reaches this instance through getInstance.
 */
package ch.tachyon.sonics.action.transport;

import ch.tachyon.sonics.action.ActionDisplayType;
import ch.tachyon.sonics.action.MenuBar;
import ch.tachyon.sonics.core.PlayState;
import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.core.TransportAdapter;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionAdapter;
import ch.tachyon.sonics.data.audio.AudioFile;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.welrano.common.audio.device.AudioException;
import org.welrano.common.gui.AwtTools;

public class PlayAction extends TransportActionBase
{
	/**
	 * The previous current file, used to detect the change from no file to a file.
	 */
	private AudioFile lastFile = null;
	
	public PlayAction()
	{
		super.setText("Play");
		super.setMnemonic('P');
		super.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		super.setEnabled(false);
	}
	
	// Gets a reference to instance of this class
	static PlayAction getInstance()
	{
		return MenuBar.getInstance().getTransportMenu().getPlayAction();
	}
	
	// request the focus of the Play toolbar button
	void requestFocus()
	{
		// Deferred with invokeLater so the request runs after already queued events. The null
		// check covers use without a window.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				// No toolbar button without a window (TachyonEngine)
				if (getToolbarButton() != null) getToolbarButton().requestFocusInWindow();
			}
		});
	}
	
	@Override
	protected void init()
	{
		Transport.getInstance().addTransportAdapter(new TransportAdapter()
		{
			@Override
			public void playStateChanged(Transport transport,
				PlayState oldPlayState, PlayState newPlayState)
			{
				refreshState();
				
				// focus button after playback stops
				if (newPlayState == PlayState.STOP)
				{
					requestFocus();
				}
			}
		});
		
		session.addSessionListener(new SessionAdapter()
		{
			@Override
			public void currentFileChanged(Session session, AudioFile audioFile)
			{
				refreshState();
				
				// if a new file is opened, focus button
				if (lastFile == null && audioFile != null)
				{
					requestFocus();
				}
				lastFile = audioFile;
			}
		});
	}
	
	@Override
	protected int getIconSize()
	{
		return 20;
	}
	
	@Override
	public ActionDisplayType getDisplayType()
	{
		return ActionDisplayType.TOGGLE;
	}
	
	@Override
	protected boolean guiPreProcess(ActionEvent e) throws AudioException,
		IOException
	{
		AudioFile file = session.getCurrentFile();
		
		if (file == null)
		{
			return false;
		}
		
		// Files of length zero or less are ignored here, although refreshState still leaves the
		// button enabled for them.
		if (file.getLength() <= 0)
		{
			return false;
		}
		
		Transport transport = Transport.getInstance();
		// The file and range are reset on every press, so the transport always uses the file that
		// is current now.
		transport.setAudioFile(file);
		transport.initRangeAndLoop();
		
		if (transport.getPlayState() != PlayState.PLAY)
		{
			transport.setPlayState(PlayState.PLAY);
		}
		else
		{
			// Already playing: restart from the cursor position
			long newPos = file.getSelection().getCursorPosition();
			
			transport.seek(newPos);
			refreshState();
		}
		
		return false;
	}
	
	private void playPause(ActionEvent e)
	{
		AudioFile file = session.getCurrentFile();
		
		if (file == null)
		{
			return;
		}
		
		if (file.getLength() <= 0)
		{
			return;
		}
		
		Transport transport = Transport.getInstance();
		transport.setAudioFile(file);
		transport.initRangeAndLoop();
		
		// 'p' key: PLAY goes to PAUSE and any other state goes to PLAY. Missing or empty files are
		// ignored, as in guiPreProcess.
		if (transport.getPlayState() == PlayState.PLAY)
		{
			transport.setPlayState(PlayState.PAUSE);
		}
		else
		{
			transport.setPlayState(PlayState.PLAY);
		}
	}
	
	private void playStop(ActionEvent e)
	{
		AudioFile file = session.getCurrentFile();
		
		if (file == null)
		{
			return;
		}
		
		if (file.getLength() <= 0)
		{
			return;
		}
		
		Transport transport = Transport.getInstance();
		transport.setAudioFile(file);
		transport.initRangeAndLoop();
		
		// Enter key: PLAY goes to STOP, and any other state, PAUSE included, goes to PLAY.
		if (transport.getPlayState() == PlayState.PLAY)
		{
			transport.setPlayState(PlayState.STOP);
		}
		else
		{
			transport.setPlayState(PlayState.PLAY);
		}
	}
	
	private void refreshState()
	{
		PlayState playState = Transport.getInstance().getPlayState();
		AudioFile currentFile = session.getCurrentFile();
		
		boolean enabled = currentFile != null;
		
		setEnabled(enabled);
		
		boolean selected = playState != PlayState.STOP;
		
		setSelected(selected);
	}
	
	// Binds the 'p' and enter keys of the window to play/pause and play/stop
	@Override
	protected void buttonCreated(AbstractButton button)
	{
		KeyStroke keyStroke = KeyStroke.getKeyStroke('p');
		// A fresh Object as the action key cannot clash with other entries in the button's maps.
		// WHEN_IN_FOCUSED_WINDOW makes the key work wherever focus is in the window.
		Object actionKey = new Object();
		
		button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke,
			actionKey);
		
		button.getActionMap().put(actionKey,
			AwtTools.wrapShortcutKeyAction(new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					playPause(e);
				}
			}));
		
		// enter key toggles between play and stop
		KeyStroke keyStroke1 = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		Object actionKey1 = new Object();
		
		button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke1,
			actionKey1);
		
		button.getActionMap().put(actionKey1,
			AwtTools.wrapShortcutKeyAction(new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					playStop(e);
				}
			}));
	}
}
