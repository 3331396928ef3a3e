/*
 * Declares the User Manual action and picks its accelerator by platform: F1 on Windows, '?' on Mac
 * OS X and 'h' elsewhere. On every platform the Help key is added as an extra shortcut.
 */
package ch.tachyon.sonics.action.help;

import ch.tachyon.sonics.action.ActionBase;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.welrano.common.utils.Platform;
import org.welrano.common.utils.PlatformType;

public class UserManualAction extends ActionBase
{
	public UserManualAction()
	{
		super.setDetails("User Manual", 'M');
		
		PlatformType pt = Platform.getPlatform();
		
		if (pt.equals(PlatformType.WINDOWS))
			super.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		else if (pt.equals(PlatformType.MACOSX))
			super.setAccelerator('?');
		else
			super.setAccelerator('h');
		
		super.addKeyboardShortcut(KeyEvent.VK_HELP);
	}
}
