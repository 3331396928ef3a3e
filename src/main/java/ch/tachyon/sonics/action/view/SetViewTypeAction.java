/*
 * Radio action that shows one ChannelViewType and applies it to the view of the current or bound
 * file. It keeps its selected state, and the item in an optional combo box, in line with the
 * view's actual type. It listens to view and current-file changes through ViewActionBase, and it
 * only pushes an update to Swing when the view type has changed since the last check.
 */
package ch.tachyon.sonics.action.view;

import ch.tachyon.sonics.action.ActionDisplayType;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.view.AudioDataView;
import ch.tachyon.sonics.data.view.ChannelViewType;
import ch.tachyon.tunnel.utils.Utils;

import javax.swing.JComboBox;
import javax.swing.KeyStroke;

import org.welrano.common.gui.AwtTools;

public class SetViewTypeAction extends ViewActionBase {

	/**
	 * The one display type this action stands for; it is also its text and toString.
	 */
	private final ChannelViewType viewType;
	/**
	 * Optional combo box in which this action itself is an item; null when it is used only as a
	 * menu item.
	 */
	private final JComboBox parent;
	/**
	 * Last view type seen, used to skip repeated updates when the view changes but its type does
	 * not.
	 */
	private ChannelViewType selectedViewType;

	
	public SetViewTypeAction(Session session, ChannelViewType viewType, AudioFile audioFile, JComboBox parent, int keycodeShortcut, int keycodeMnemonic) {
		super(session, audioFile);
		this.viewType = viewType;
		this.parent = parent; // may be null
		super.setText(viewType.toString());
		super.setAccelerator(KeyStroke.getKeyStroke(keycodeShortcut, 0));
		super.setMnemonic(keycodeMnemonic);
		if (audioFile == null) {
			super.setEnabled(false);
		}
	}

	
	@Override public ActionDisplayType getDisplayType() {
		return ActionDisplayType.RADIO;
	}

	
	@Override protected boolean getEnabled(AudioFile audioFile, AudioDataView view) {
		return audioFile != null ? true : false;
	}

	
	private void updateSelectedStatus(final AudioDataView view) {
		// Changes are filtered by comparing with the cached type, so zoom or scroll events do not
		// cause Swing work.
		if (!Utils.eq(selectedViewType, view.getViewType())) {
			AwtTools.invokeInSwing(new Runnable() {
				public void run() {
					boolean isSelected = false;
					if (view != null) {
						isSelected = viewType.equals(view.getViewType());
						setSelected(isSelected);
					}
					// The combo box is disabled while its selected item is set to this action and
					// enabled again afterwards.
					if (isSelected && parent != null) {
						parent.setEnabled(false);
						parent.setSelectedItem(SetViewTypeAction.this);
						parent.setEnabled(true);
					}
				}
			});
			// The cache is updated at once on the calling thread, before the queued Runnable has
			// run.
			selectedViewType = view.getViewType();
		}
	}

	
	@Override public void viewChanged(AudioDataView view) {
		super.viewChanged(view);
		updateSelectedStatus(view);
	}

	
	@Override protected void currentFileChanged(AudioFile previous, AudioFile current) {
		if (current != null && current.getView() != null) {
			updateSelectedStatus(current.getView());
		}
	}

	
	@Override protected void process(AudioFile audioFile, AudioDataView view) {
		if (audioFile != null) {
			audioFile.getView().setViewType(viewType);
		}
	}
	
	
	/**
	 * Lets a combo box that holds this action show the same label as the menu text.
	 */
	@Override public String toString() {
		return viewType.toString();
	}

	
}
