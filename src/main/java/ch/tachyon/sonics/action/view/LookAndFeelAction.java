/*
 * Builds the radio menu group for switching the Swing look and feel. It has one item for each look
 * and feel installed in UIManager, with Metal split into an Ocean item and a Steel item. A Napkin
 * item always follows, and when Platform.isBelowJava16() is false, so do three Substance skins.
 * Each item is a SetLookAndFeelAction, and the item matching the look and feel active at
 * construction is preselected. The overrides here only prepare theme or animation settings before
 * the shared switch in SetLookAndFeelAction runs.
 */
package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.MenuGroupBase;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;

import net.sourceforge.napkinlaf.NapkinLookAndFeel;

import org.welrano.common.utils.Platform;
import org.pushingpixels.lafwidget.animation.AnimationConfigurationManager;
import org.pushingpixels.substance.api.skin.SubstanceBusinessLookAndFeel;
import org.pushingpixels.substance.api.skin.SubstanceMistAquaLookAndFeel;
import org.pushingpixels.substance.api.skin.SubstanceTwilightLookAndFeel;

public class LookAndFeelAction extends MenuGroupBase {

	public LookAndFeelAction(Controller controller) {
		super(controller);
		super.setDetails("Look & Feel", KeyEvent.VK_K);
		super.setTooltip("Change the appearance (or \"skin\") of the user interface");
		installOptions();
	}


	private void installOptions() {
		LookAndFeel current = UIManager.getLookAndFeel();
		// Each installed entry is instantiated once only to read its description for the tooltip.
		for (LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
			String description = null;
			try {
				// When creation fails, the warning is logged and the item is still added, only
				// with a null tooltip.
				LookAndFeel lafInstance = UIManager.createLookAndFeel(laf.getName());
				description = lafInstance.getDescription();
			}
			catch (Exception e) {
				Debug.warn(e);
			}
			// Metal gets two entries that share one class name and differ only in the theme set
			// just before the switch, so the theme check decides which one is selected.
			if (laf.getName().equals("Metal")) {
				
				SetLookAndFeelAction actionOcean = new SetLookAndFeelAction(laf.getClassName(), laf.getName(), description) {
					@Override protected boolean guiPreProcess(ActionEvent e) {
						MetalLookAndFeel.setCurrentTheme(new OceanTheme());
						return super.guiPreProcess(e);
					}
				};
				// Ocean is chosen when Metal is active and its current theme is an OceanTheme.
				if (current.getClass().getName().equals(laf.getClassName()) && MetalLookAndFeel.getCurrentTheme() instanceof OceanTheme) {
					actionOcean.setSelected(true);
				}
				super.addItem(actionOcean);

				SetLookAndFeelAction actionSteel = new SetLookAndFeelAction(laf.getClassName(), "Steel", "The Java old and ugly \"Steel\" Look and Feel") {
					@Override protected boolean guiPreProcess(ActionEvent e) {
						MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme());
						return super.guiPreProcess(e);
					}
				};
				// OceanTheme is a subclass of DefaultMetalTheme, so the extra negative check stops
				// Steel from also being selected while Ocean is active.
				if (current.getClass().getName().equals(laf.getClassName()) && MetalLookAndFeel.getCurrentTheme() instanceof DefaultMetalTheme
						&& !(MetalLookAndFeel.getCurrentTheme() instanceof OceanTheme)) {
					actionSteel.setSelected(true);
				}
				super.addItem(actionSteel);
				continue;
			}
			else {
				// The system look and feel gets a " (default)" suffix in its label.
				boolean isDefault = UIManager.getSystemLookAndFeelClassName().equals(laf.getClassName());
				SetLookAndFeelAction action = new SetLookAndFeelAction(laf.getClassName(), 
						laf.getName() + (isDefault ? " (default)" : ""), description);
				if (current.getClass().getName().equals(laf.getClassName())) {
					action.setSelected(true);
				}
				super.addItem(action);
			}
		}
		// Napkin is added whatever the installed list holds, selected when it is the current look
		// and feel.
		SetLookAndFeelAction action = new SetLookAndFeelAction(
				NapkinLookAndFeel.class.getName(), "Napkin", "The Napkin Look and Feel");
		action.setSelected(current instanceof NapkinLookAndFeel);
		super.addItem(action);


		/////////////
		// SUBSTANCE
		/////////////
		if (!Platform.isBelowJava16()) {
			
			// Set before any Substance skin is chosen, so it is already in place when one is
			// applied.
			System.setProperty("substancelaf.windowRoundedCorners", "false");

			SetLookAndFeelAction substanceAction = new SetLookAndFeelAction(
					SubstanceBusinessLookAndFeel.class.getName(), "Business", "Substance Business Look and Feel") {
				// Each Substance item first runs the inherited step, which stops playback, then
				// sets its own animation timeline duration (100, 0 or 200) and always returns
				// true, ignoring the inherited result.
				@Override protected boolean guiPreProcess(ActionEvent e) {
					super.guiPreProcess(e);
					AnimationConfigurationManager.getInstance().setTimelineDuration(100);
					return true;
				}
			};
			substanceAction.setSelected(current instanceof SubstanceBusinessLookAndFeel);
			super.addItem(substanceAction);

			SetLookAndFeelAction twilight = new SetLookAndFeelAction(
					SubstanceTwilightLookAndFeel.class.getName(), "Twilight", "Substance Twilight Look and Feel") {
				@Override protected boolean guiPreProcess(ActionEvent e) {
					super.guiPreProcess(e);
					AnimationConfigurationManager.getInstance().setTimelineDuration(0);
					return true;
				}
			};
			twilight.setSelected(current instanceof SubstanceTwilightLookAndFeel);
			super.addItem(twilight);

			SetLookAndFeelAction aqua = new SetLookAndFeelAction(
					org.pushingpixels.substance.api.skin.SubstanceMistAquaLookAndFeel.class.getName(), "Mist Aqua", "Substance Mist Aqua Look and Feel") {
				@Override protected boolean guiPreProcess(ActionEvent e) {
					super.guiPreProcess(e);
					AnimationConfigurationManager.getInstance().setTimelineDuration(200);
					return true;
				}
			};
			aqua.setSelected(current instanceof SubstanceMistAquaLookAndFeel);
			super.addItem(aqua);
		}
	}


	/**
	 * Marks the items as mutually exclusive, so choosing one deselects the others.
	 */
	@Override public boolean isRadioButtonGroup() {
		return true;
	}


}
