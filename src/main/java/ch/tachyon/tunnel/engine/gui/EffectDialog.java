package ch.tachyon.tunnel.engine.gui;

import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IGuiListener;
import org.welrano.common.gui.AwtTools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

/**
 * Dialog which displays a plugin's name and its parameters. It also offers the
 * user the possibility to accept or cancel the usage of the plugin.
 *
 */
public class EffectDialog extends JDialog {

	private final IGuiListener listener;

	/**
   * Constructor.
   * @param parent The parent window of this dialog
   * @param effect The effect
   * @param info Provides information about the processing
   * @param listener The listener of this dialog
   */
	public EffectDialog(JFrame parent, IEffect effect, IProcessingInfo info,
			IGuiListener listener) {
		// Modal dialog titled with the effect's name.
		super(parent, effect.getName(), true);
		this.listener = listener;
		super.setLayout(new BorderLayout());

		EffectControlPanel controlPanel = new EffectControlPanel(effect, info);

		JPanel cp = new JPanel();
		cp.setLayout(new BorderLayout());
		cp.setBorder(new TitledBorder("Parameters"));
		cp.add(controlPanel, BorderLayout.CENTER);

		add(cp, BorderLayout.CENTER);

		add(getButtonsPanel(), BorderLayout.SOUTH);
		// Closing the window from its frame is reported to the listener as cancel, the same as the
		// Cancel button.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				EffectDialog.this.listener.cancel();
			}
		});
	}

	/**
	 * Creates the panel with the buttons "OK" and "Cancel" at the bottom.
	 * @return The panel
	 */
	private JPanel getButtonsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(1, 2));

		// Ok
		JPanel okPanel = new JPanel();
		okPanel.setLayout(new FlowLayout());
		panel.add(okPanel);

		Action okAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The dialog leaves any closing or processing to the listener.
				EffectDialog.this.listener.process();
			}
		};
		JButton okButton = new JButton(okAction);
		okButton.setText("Ok");
		okButton.setToolTipText("Apply the effect to the selection");
		okButton.setMnemonic('o');
		// A bare O fires OK unless a text field has focus; the mnemonic also gives Alt+O.
		AwtTools.addKeyboardShortcut(okButton, KeyEvent.VK_O);
		okPanel.add(okButton);
		// Enter activates OK except on Mac OS X with Java 1.5.x.
		if(!System.getProperty("os.name").toLowerCase().equals("mac os x")
				|| !System.getProperty("java.version").startsWith("1.5."))
			getRootPane().setDefaultButton(okButton);

		// Cancel
		JPanel cancelPanel = new JPanel();
		cancelPanel.setLayout(new FlowLayout());
		panel.add(cancelPanel);

		Action cancelAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				EffectDialog.this.listener.cancel();
			}
		};
		JButton cancelButton = new JButton(cancelAction);
		cancelButton.setText("Cancel");
		cancelButton.setToolTipText("Close this window without applying the effect");
		cancelButton.setMnemonic('c');
		AwtTools.addKeyboardShortcut(cancelButton, KeyEvent.VK_C);
		// false: ESCAPE cancels even while a text field has focus, unlike the C shortcut.
		AwtTools.addKeyboardShortcut(cancelButton,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), false);
		cancelPanel.add(cancelButton);

		return panel;
	}

}
