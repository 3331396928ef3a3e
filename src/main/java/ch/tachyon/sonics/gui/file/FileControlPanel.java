/*
 * Builds the per-file control row: a view-type combo box with a settings button, a horizontal zoom
 * toolbar and a vertical zoom toolbar, placed left, centre and right by changing the shared
 * constraints' anchor before each add. Each combo entry is a SetViewTypeAction; a separate
 * listener runs the selected one only while the combo is enabled, and the combo is disabled
 * whenever the audio file reports a write lock. The '*' and '/' keys, bound on the settings
 * button, fit or distribute the height of the panel of the session's current file. dispose
 * unregisters the lock listener and releases the toolbars.
 */
package ch.tachyon.sonics.gui.file;

import ch.tachyon.sonics.action.view.FitFileAction;
import ch.tachyon.sonics.action.view.FitHorzAction;
import ch.tachyon.sonics.action.view.FitSelectionAction;
import ch.tachyon.sonics.action.view.FitVertAction;
import ch.tachyon.sonics.action.view.SetViewTypeAction;
import ch.tachyon.sonics.action.view.ZoomInAction;
import ch.tachyon.sonics.action.view.ZoomInVertAction;
import ch.tachyon.sonics.action.view.ZoomOutAction;
import ch.tachyon.sonics.action.view.ZoomOutVertAction;
import ch.tachyon.sonics.action.view.ZoomSelectionStartAction;
import ch.tachyon.sonics.action.view.ZoomSelectionStopAction;
import ch.tachyon.sonics.data.ILockListener;
import ch.tachyon.sonics.data.ILockable;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.view.ChannelViewType;
import ch.tachyon.sonics.gui.icon.Icons;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.IconLoader;
import org.welrano.common.gui.TableLayout;
import org.welrano.common.utils.IDisposable;

public class FileControlPanel extends JPanel implements ILockListener, IDisposable {

	private final AudioFile audioFile;

	private JComboBox cbViewType;
	private JButton btnViewConfig;

	private JToolBar tbHorzZoom;
	private JToolBar tbVertZoom;

	public FileControlPanel(final Session session, AudioFile audioFile, final FilePanel filePanel) {
		this.audioFile = audioFile;

		GridBagConstraints gbc = new GridBagConstraints();

		// The same constraints object serves all three adds; its anchor is changed before the
		// second and third, so each change must come before its add.
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.weightx = 1.0;
		
		setLayout(new TableLayout(-1, gbc));
		setMinimumSize(new Dimension(16, 16));

		/*
		 * View options
		 */

		final JPanel pnView = new JPanel();
		pnView.setLayout(new TableLayout(-1));

		// Spacer
		JPanel spacer = new JPanel();
		spacer.setPreferredSize(new Dimension(4, 4));
		pnView.add(spacer);

		cbViewType = new JComboBox();
		// Each view type gets a digit from its position ('1' for the first, '3' for the third) and
		// the first letter of its lowercased name.
		for (int i = 0; i < ChannelViewType.values().length; i++) {
			SetViewTypeAction action = new SetViewTypeAction(session, ChannelViewType.values()[i], audioFile, cbViewType, (char) ('1'+i), ChannelViewType.values()[i].name().toLowerCase().charAt(0));
			cbViewType.addItem(action);
		}
		cbViewType.setActionCommand("comboBoxChanged");
		cbViewType.setToolTipText("Choose how the audio is displayed");
		pnView.add(cbViewType);

		JToolBar tbConfig = new JToolBar();
		tbConfig.setFloatable(false);
		tbConfig.setBorderPainted(false);
		tbConfig.setOpaque(false);
		btnViewConfig = new JButton();
		btnViewConfig.setIcon(IconLoader.getImageIcon(Icons.class, "Settings.png", 16, 16));
		btnViewConfig.setToolTipText("Configure the current view type...");
		btnViewConfig.putClientProperty("JButton.buttonType", "toolbar"); //$NON-NLS-1$ //$NON-NLS-2$
		tbConfig.add(btnViewConfig);
		pnView.add(tbConfig);

		add(pnView, gbc);

		// We use an extra listener so the ActionListener won't get enabled and
		// disabled as the combobox gets disabled and enabled
		cbViewType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!cbViewType.isEnabled())
					return;
				// The selected item can be null when the combo has no selection, hence the check.
				SetViewTypeAction action = (SetViewTypeAction) cbViewType.getSelectedItem();
				if (action != null) {
					action.actionPerformed(e);
				}
			}
		});

		/*
		 * Horizontal Zoom
		 */
		tbHorzZoom = new JToolBar();
		tbHorzZoom.setFloatable(false);
		tbHorzZoom.setOpaque(false);

		tbHorzZoom.add(new FitFileAction(session, audioFile).createButton(true));
		tbHorzZoom.add(new FitSelectionAction(session, audioFile).createButton(true));
		tbHorzZoom.addSeparator();

		tbHorzZoom.add(new ZoomSelectionStartAction(session, audioFile).createButton(true));
		tbHorzZoom.add(new ZoomSelectionStopAction(session, audioFile).createButton(true));
		tbHorzZoom.addSeparator();

		tbHorzZoom.add(new ZoomInAction(session, audioFile).createButton(true));
		tbHorzZoom.add(new ZoomOutAction(session, audioFile).createButton(true));
		tbHorzZoom.add(new FitHorzAction(session, audioFile).createButton(true));

		// Changing the anchor affects only the components added after it; the view panel keeps
		// LINE_START.
		gbc.anchor = GridBagConstraints.CENTER;
		add(tbHorzZoom, gbc);

		/*
		 * Vertical Zoom
		 */

		tbVertZoom = new JToolBar();
		tbVertZoom.setFloatable(false);
		tbVertZoom.setOpaque(false);

		tbVertZoom.add(new ZoomInVertAction(session, audioFile).createButton(true));
		tbVertZoom.add(new ZoomOutVertAction(session, audioFile).createButton(true));
		tbVertZoom.add(new FitVertAction(session, audioFile).createButton(true));

		gbc.anchor = GridBagConstraints.LINE_END;
		add(tbVertZoom, gbc);

		/*
		 * Listeners
		 */

		audioFile.addLockListener(this);

		// The handler looks up the panel of the session's current file, not of this row's file, so
		// the key acts on whichever file is current; a null lookup does nothing.
		AwtTools.addKeyboardShortcut(btnViewConfig, KeyStroke.getKeyStroke('*'), new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AudioFile file = session.getCurrentFile();
				FilePanel p = filePanel.getPanelFor(file);
				if (p != null)
					p.fitHeight();
			}
		});

		// Same lookup as the '*' shortcut, but distributes heights instead of fitting them.
		AwtTools.addKeyboardShortcut(btnViewConfig, KeyStroke.getKeyStroke('/'), new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				AudioFile file = session.getCurrentFile();
				FilePanel p = filePanel.getPanelFor(file);
				if (p != null)
					p.distributeHeight();
			}
		});
	}

	/**
	 * Lock notifications may arrive off the event thread, so the change is posted to Swing; the
	 * null check covers a runnable that runs after dispose cleared the combo.
	 */
	public void lockStatusChanged(ILockable lockable, final boolean readLocked, final boolean writeLocked) {
		AwtTools.invokeInSwing(new Runnable() {
			public void run() {
				if (cbViewType != null) {
					// Only a write lock disables the combo; a read lock alone leaves it enabled.
					cbViewType.setEnabled(!writeLocked);
				}
			}
		});
	}

	public void dispose() {
		// Unregistering first stops new lock callbacks; any already queued rely on the null check
		// in lockStatusChanged.
		audioFile.removeLockListener(this);

		cbViewType = null;
		btnViewConfig = null;

		AwtTools.cleanupComponents(tbHorzZoom);
		AwtTools.cleanupComponents(tbVertZoom);

		tbHorzZoom = null;
		tbVertZoom = null;
	}

}
