package ch.tachyon.sonics.gui.help;

import ch.tachyon.sonics.gui.icon.Icons;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.IconLoader;
import org.welrano.common.gui.TableLayout;
import org.welrano.common.utils.Platform;
import org.welrano.common.utils.PlatformType;

/**
 * The "About" dialog.
 * 
 */
public class AboutDialog extends JDialog {

  /**
   * Kept as a field so the window focus listener can hand focus back to it each time the dialog
   * regains focus.
   */
  private JButton okButton;

  /**
   * Constructor.
   * 
   * @param owner
   *          the owner frame or null
   */
  public AboutDialog(JFrame owner) {
    // The owner may be null, in which case Swing gives the dialog a shared hidden frame as owner.
    super(owner);

    super.setTitle("About Tachyon Sonics");
    // Modal, so the caller's setVisible(true) blocks until the dialog is closed.
    super.setModal(true);
    super.setResizable(false);

    getContentPane().setLayout(new BorderLayout());

    // The panel containing info about the application and the developer
    JPanel aboutPanel = new JPanel();
    // Default cell constraints for the table: left-aligned cells that take extra horizontal space.
    // The same object is later changed to span two centred columns for the title row.
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.LINE_START;
    gbc.weightx = 1;
    // Rows below are added as alternating label and value components so that they pair up across
    // the two columns.
    aboutPanel.setLayout(new TableLayout(2, gbc));

    // Wrapping in a FlowLayout panel keeps the table at its preferred size and centred instead of
    // being stretched by the BorderLayout centre.
    JPanel outer = new JPanel();
    outer.setLayout(new FlowLayout());
    outer.add(aboutPanel);
    getContentPane().add(outer, BorderLayout.CENTER);

    JPanel titlePanel = new JPanel();
    titlePanel.setLayout(new FlowLayout(FlowLayout.CENTER, 20, 20));
    // set picture
    JLabel title = new JLabel("Tachyon Sonics");
    // Bold at twice the current size, e.g. a 12 pt label font becomes 24 pt.
    title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() * 2));

    Icon logo = IconLoader.getIcon(Icons.class, "AppIcon.png", -1);
    title.setIcon(logo);
    title.setIconTextGap(10);
    titlePanel.add(title);

    // The title row spans both columns and is centred, unlike the label/value rows.
    gbc.gridwidth = 2;
    gbc.anchor = GridBagConstraints.CENTER;
    aboutPanel.add(titlePanel, gbc);

    // Version info
    String value;

    JLabel lblEdition = new JLabel("Edition");
    aboutPanel.add(lblEdition);

    value = "Free Edition";
    JLabel valEdition = new JLabel(value);
    aboutPanel.add(valEdition);

    JLabel lblVersion = new JLabel("Version");
    aboutPanel.add(lblVersion);

    value = "0.1.0.0 (alpha)";
    JLabel valVersion = new JLabel(value);
    aboutPanel.add(valVersion);

    // Copyright info
    JLabel lblCopyright = new JLabel("Copyright");
    aboutPanel.add(lblCopyright);

    value = "© 2011-2013 Example Studio";
    JLabel valCopyright = new JLabel(value);
    aboutPanel.add(valCopyright);

    JLabel lblLicense = new JLabel("License");
    aboutPanel.add(lblLicense);

    value = "FW-NC";
    JLabel valLicense = new JLabel(value);
    valLicense.setToolTipText("Freeware for non-commercial use only");
    aboutPanel.add(valLicense);

    // The platform type is used only to pick the icon shown next to the OS value.
    PlatformType platformType = Platform.getPlatform();
    JLabel lblOs = new JLabel();
    // The row label depends on whether the running platform is a supported one: "Optimized for" if
    // it is, "Running on" otherwise.
    if (Platform.isSupportedPlatform()) {
      lblOs.setText("Optimized for");
    }
    else {
      lblOs.setText("Running on");
    }
    aboutPanel.add(lblOs);

    // Combines two system properties, e.g. "Linux" and "amd64" give "Linux (amd64)"; the OS
    // version is only shown as a tooltip.
    value = System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ")";
    JLabel valOs = new JLabel(value);
    valOs.setToolTipText(System.getProperty("os.version"));
    valOs.setIcon(Platform.getPlatformIcon(platformType));
    aboutPanel.add(valOs);

    JLabel lblAuthor = new JLabel("Author");
    aboutPanel.add(lblAuthor);

    value = "Alex Sample";
    JLabel valAuthor = new JLabel(value);
    valAuthor.setToolTipText("Thanks to Chris Example and Pat Placeholder for help and support");
    aboutPanel.add(valAuthor);

    JLabel lblMadeIn = new JLabel("Made in");
    aboutPanel.add(lblMadeIn);

    value = "Switzerland";
    JLabel valMadeIn = new JLabel(value);
    valMadeIn.setIcon(IconLoader.getIcon(AboutDialog.class, "flag-ch.png", -1));
    aboutPanel.add(valMadeIn);

    // Add a bit space
    JPanel spacer = new JPanel();
    // An empty 10x10 panel adds vertical space between the info rows and the buttons.
    spacer.setPreferredSize(new Dimension(10, 10));
    aboutPanel.add(spacer);

    JPanel buttonsPanel = new JPanel();
    buttonsPanel.setLayout(new BorderLayout());

    // A second two-column table that places the Legal and System buttons side by side above the OK
    // button.
    JPanel infoPanel = new JPanel();
    GridBagConstraints infoConstraints = new GridBagConstraints();
    infoConstraints.weightx = 1;
    infoPanel.setLayout(new TableLayout(2, infoConstraints));
    buttonsPanel.add(infoPanel, BorderLayout.CENTER);

    // "Legal info" button
    Action legalAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        displayLegalInfo();
      }
    };
    JButton btnLegal = new JButton(legalAction);
    btnLegal.setText("Legal Info...");
    btnLegal.setMnemonic('L');
    btnLegal.setToolTipText("Display copyright and license information");
    AwtTools.addKeyboardShortcut(btnLegal, KeyEvent.VK_L);
    infoPanel.add(btnLegal);

    if (Platform.isMacOsX()) {
      // This client property is read by the macOS Aqua look and feel to draw a smaller button;
      // other look and feels ignore it.
      btnLegal.putClientProperty("JComponent.sizeVariant", "small"); // NOI18N
    }

    // "System info" button
    Action systemAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        displaySystemInfo();
      }
    };
    JButton btnSystemInfo = new JButton(systemAction);
    btnSystemInfo.setText("System Info...");
    btnSystemInfo.setMnemonic('S');
    btnSystemInfo.setToolTipText("Display system information");
    AwtTools.addKeyboardShortcut(btnSystemInfo, KeyEvent.VK_S);
    infoPanel.add(btnSystemInfo);

    if (Platform.isMacOsX()) {
      btnSystemInfo.putClientProperty("JComponent.sizeVariant", "small"); // NOI18N
    }

    // Main buttons
    JPanel okPanel = new JPanel();
    okPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));

    // OK button
    Action okAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        okClicked(e);
      }
    };
    okButton = new JButton(okAction);
    okButton.setText("OK");
    okButton.setMnemonic('O');
    // Both Escape and O are bound to the same OK action, so either closes the dialog.
    AwtTools.addKeyboardShortcut(okButton, KeyEvent.VK_ESCAPE);
    AwtTools.addKeyboardShortcut(okButton, KeyEvent.VK_O);
    okPanel.add(okButton);

    buttonsPanel.add(okPanel, BorderLayout.SOUTH);

    getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
    // Makes Enter trigger OK as well.
    getRootPane().setDefaultButton(okButton);

    // Focus
    addWindowFocusListener(new WindowAdapter() {
      @Override
      public void windowGainedFocus(WindowEvent e) {
        okButton.requestFocusInWindow();
      }
    });
  }

  /**
   * Handler for the "OK" button.
   * 
   * @param e
   *          event
   */
  private void okClicked(ActionEvent e) {
    // Hides the dialog and then releases its native window resources; a new instance is needed to
    // show it again.
    setVisible(false);
    dispose();
  }

  /**
   * Display the legal info dialog.
   */
  private void displayLegalInfo() {
    // Shows a wait cursor while the child is built; the legal dialog scans the class path and
    // opens each jar in its constructor. Because that dialog is modal, setVisible blocks and the
    // cursor is reset only after it closes.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    LegalInfoDialog dialog = new LegalInfoDialog(this);
    dialog.pack();
    AwtTools.centerWindowOn(dialog, this);
    dialog.setVisible(true);

    setCursor(null);
  }

  /**
   * Display the system info dialog.
   */
  private void displaySystemInfo() {
    // Same sequence as for the legal dialog: wait cursor, build, pack, centre on this dialog,
    // show, then restore the default cursor.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    SystemInfoDialog dialog = new SystemInfoDialog(this);
    dialog.pack();
    AwtTools.centerWindowOn(dialog, this);
    dialog.setVisible(true);

    setCursor(null);
  }

}
