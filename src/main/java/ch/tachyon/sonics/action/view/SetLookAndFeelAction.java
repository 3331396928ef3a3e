/*
 * Radio menu action that switches the whole interface to one look and feel, given by class name.
 * Playback is stopped first. The switch itself runs in guiPostProcess behind a temporary full-size
 * window with a wait cursor, and the main frame is rebuilt afterwards so every component picks up
 * the new look.
 */
package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.action.ActionDisplayType;
import ch.tachyon.sonics.core.PlayState;
import ch.tachyon.sonics.core.Transport;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JWindow;

import org.welrano.common.gui.AwtTools;

public class SetLookAndFeelAction extends ActionBase {

	/**
	 * Fully qualified class name handed to AwtTools when switching; the label and tooltip are only
	 * shown text.
	 */
	private final String lafClassName;

	
	public SetLookAndFeelAction(String lafClassName, String lafName, String lafDescription) {
		this.lafClassName = lafClassName;
		super.setText(lafName);
		super.setTooltip(lafDescription);
	}

	
	@Override public ActionDisplayType getDisplayType() {
		return ActionDisplayType.RADIO;
	}

	
	@Override protected boolean guiPreProcess(ActionEvent e) {
		// Subclasses that set a Metal theme or Substance animation call this first, so playback
		// always stops before the look changes.
		Transport.getInstance().setPlayState(PlayState.STOP);
		return true;
	}
	
	
	@Override protected void guiPostProcess(ActionEvent e) throws Exception {
		JFrame frame = controller.getFrame();
		// The blank window is placed over the frame with the same size and location and a wait
		// cursor, and stays visible while the look and feel changes and the frame is rebuilt.
		JWindow tmp = new JWindow();
		tmp.setSize(frame.getSize());
		tmp.setLocation(frame.getLocation());
		tmp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		tmp.setVisible(true);

		try {
			AwtTools.swithToLookAndFeel(lafClassName);
		}
		catch (Exception exc) {
			Debug.error(exc);
		}
		
		controller.rebuildFrame();
		tmp.setVisible(false);
		tmp.dispose();		
	}

	
}
