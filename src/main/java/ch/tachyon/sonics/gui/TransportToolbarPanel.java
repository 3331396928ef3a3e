/*
 * Hosts the transport toolbar built from the transport menu, leaving out the scrolling action,
 * docked west so it keeps its preferred width.
 */
package ch.tachyon.sonics.gui;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.MenuBar;
import ch.tachyon.sonics.action.transport.ScrollingAction;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * panel hosting one or more transport toolbars
 */
public class TransportToolbarPanel extends JPanel {

  public TransportToolbarPanel(Controller controller) {
    super();
    super.setLayout(new BorderLayout());

    MenuBar menu = MenuBar.getInstance(controller);

    JComponent transport = new MenuToolBar(menu.getTransportMenu(), ScrollingAction.class);
    super.add(transport, BorderLayout.WEST);
  }
}
