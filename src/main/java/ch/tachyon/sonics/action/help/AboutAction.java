/*
 * Shows the About dialog over the main frame and returns false; it is packed before centering so
 * its final size is known when its position is computed.
 */
package ch.tachyon.sonics.action.help;

import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.gui.help.AboutDialog;

import java.awt.event.ActionEvent;

import org.welrano.common.gui.AwtTools;

public class AboutAction extends ActionBase
{
	public AboutAction()
	{
		super.setDetails("About Tachyon Sonics", 'A');
	}
	
	@Override
	protected boolean guiPreProcess(ActionEvent e) throws Exception
	{
		AboutDialog dialog = new AboutDialog(controller.getFrame());
		dialog.pack();
		AwtTools.centerWindowOn(dialog, controller.getFrame());
		dialog.setVisible(true);
		
		return false;
	}
}
