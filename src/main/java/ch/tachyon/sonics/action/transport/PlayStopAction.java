package ch.tachyon.sonics.action.transport;

import ch.tachyon.sonics.action.MenuBar;
import ch.tachyon.sonics.core.PlayState;
import ch.tachyon.sonics.core.Transport;

public class PlayStopAction
{
	public static void requestFocus()
	{
		// No menu bar, so no button to focus, without a window (TachyonEngine)
		if (MenuBar.getInstance() == null) return;
		Transport transport = Transport.getInstance();
		
		if (transport.getPlayState() == PlayState.PLAY)
		{
			StopAction.getInstance().requestFocus();
		}
		else
		{
			PlayAction.getInstance().requestFocus();
		}
	}
}
