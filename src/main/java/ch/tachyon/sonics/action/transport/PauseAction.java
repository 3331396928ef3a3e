/*
 * Toggle button that pauses and resumes playback of the session's current file through the shared
 * Transport. It is enabled only for a non-empty current file while the transport is not stopped,
 * and it is shown selected while paused. Play-state and current-file changes both refresh it. F6
 * is its accelerator and the Pause key an extra shortcut.
 */
package ch.tachyon.sonics.action.transport;

import ch.tachyon.sonics.action.ActionDisplayType;
import ch.tachyon.sonics.core.PlayState;
import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.core.TransportAdapter;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionAdapter;
import ch.tachyon.sonics.data.audio.AudioFile;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.KeyStroke;

import org.welrano.common.audio.device.AudioException;

public class PauseAction extends TransportActionBase
{
	public PauseAction()
	{
		super.setText("Pause");
		super.setMnemonic('A');
		super.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
		super.addKeyboardShortcut(KeyEvent.VK_PAUSE);
		super.setEnabled(false);
		super.setSelected(false);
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
			}
		});
		
		session.addSessionListener(new SessionAdapter()
		{
			@Override
			public void currentFileChanged(Session session, AudioFile audioFile)
			{
				refreshState();
			}
		});
	}
	
	@Override
	protected int getIconSize()
	{
		return 20;
	}
	
	@Override
	protected boolean guiPreProcess(ActionEvent e) throws AudioException,
		IOException
	{
		AudioFile file = session.getCurrentFile();
		
		if (file == null)
			return false;
		
		Transport transport = Transport.getInstance();
		// Switches between PAUSE and PLAY. From any other state it loads the current file, resets
		// range and loop, and goes straight to PAUSE.
		if (transport.getPlayState() == PlayState.PAUSE)
		{
			transport.setPlayState(PlayState.PLAY);
		}
		else if (transport.getPlayState() == PlayState.PLAY)
		{
			transport.setPlayState(PlayState.PAUSE);
		}
		else
		{
			transport.setAudioFile(file);
			transport.initRangeAndLoop();
			transport.setPlayState(PlayState.PAUSE);
		}
		
		return false;
	}
	
	@Override
	public ActionDisplayType getDisplayType()
	{
		return ActionDisplayType.TOGGLE;
	}
	
	private void refreshState()
	{
		PlayState playState = Transport.getInstance().getPlayState();
		AudioFile currentFile = session.getCurrentFile();
		
		// For example, a file of length 0 or the STOP state gives enabled false, while PAUSE with
		// a non-empty file gives enabled and selected.
		boolean enabled =
			currentFile != null && currentFile.getLength() > 0
				&& playState != PlayState.STOP;
		
		boolean selected = playState == PlayState.PAUSE;
		
		setEnabled(enabled);
		setSelected(selected);
	}
}
