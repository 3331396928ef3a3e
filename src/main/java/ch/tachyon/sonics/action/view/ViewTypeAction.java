/*
 * Builds the radio menu group with one SetViewTypeAction for each ChannelViewType, in enum order.
 * The items are unbound and follow the session's current file, and WAVEFORM is preselected.
 */
package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.action.MenuGroupBase;
import ch.tachyon.sonics.data.view.ChannelViewType;

import java.awt.event.KeyEvent;

public class ViewTypeAction extends MenuGroupBase {

	public ViewTypeAction(Controller controller) {
		super(controller);
		super.setDetails("View Type", KeyEvent.VK_T);
		super.setTooltip("Choose how the audio is displayed");
		installOptions();
	}

	
	private void installOptions() {
		int i = 0;
		for (ChannelViewType type : ChannelViewType.values()) {
			// The shortcut is '1' plus the index, and since digit key codes equal their
			// characters, the third type gets key 3; the mnemonic is the first letter of the enum
			// name in lowercase.
			ActionBase action = new SetViewTypeAction(session, type, null, null, '1'+i, type.name().toLowerCase().charAt(0));
			super.addItem(action);
			// Preset only at build time; after that each action follows the actual view type of
			// the current file.
			if (type == ChannelViewType.WAVEFORM) {
				action.setSelected(true);
			}
			i++;
		}
	}
	
	
	@Override public boolean isRadioButtonGroup() {
		return true;
	}

	
}
