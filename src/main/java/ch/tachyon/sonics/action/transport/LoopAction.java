/*
 * Keeps a checkbox in step with the transport's loop mode. Ticking it sets looping, and changes to
 * loop mode or to the current file refresh it. Disabling the action unticks it and turns looping
 * off.
 */
package ch.tachyon.sonics.action.transport;

import ch.tachyon.sonics.action.ActionDisplayType;
import ch.tachyon.sonics.core.Transport;
import ch.tachyon.sonics.core.TransportAdapter;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionAdapter;
import ch.tachyon.sonics.data.audio.AudioFile;

import java.awt.event.ActionEvent;

public class LoopAction extends TransportActionBase
{
	public LoopAction()
	{
		super.setDetails("Loop", 'l', 76);
		// This calls the overridden setEnabled, so constructing the action already switches
		// transport looping off.
		setEnabled(false);
		setSelected(false);
	}
	
	@Override
	protected void init()
	{
		Transport.getInstance().addTransportAdapter(new TransportAdapter()
		{
			@Override
			public void loopModeChanged(Transport transport, boolean looping)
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
	public void setEnabled(boolean enabled)
	{
		// refreshState calls setEnabled before setSelected. With no current file, looping is
		// therefore forced off first, so the following isLooping() reads false and the box stays
		// unticked.
		if (!enabled)
		{
			setSelected(false);
			Transport transport = Transport.getInstance();
			transport.setLooping(false);
		}
		super.setEnabled(enabled);
	}
	
	@Override
	protected boolean guiPreProcess(ActionEvent e) throws Exception
	{
		boolean checked = super.isSelected();
		Transport transport = Transport.getInstance();
		transport.setLooping(checked);
		refreshState();
		return false;
	}
	
	@Override
	public ActionDisplayType getDisplayType()
	{
		return ActionDisplayType.CHECKBOX;
	}
	
	private void refreshState()
	{
		AudioFile currentFile = session.getCurrentFile();
		setEnabled(currentFile != null);
		setSelected(Transport.getInstance().isLooping());
	}
}
