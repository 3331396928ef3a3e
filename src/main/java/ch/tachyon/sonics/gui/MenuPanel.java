/*
 * Builds a panel of buttons from a menu group's items, using a toggle button for each toggle
 * action and a plain button otherwise.
 */
package ch.tachyon.sonics.gui;

import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.action.MenuGroupBase;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.welrano.common.gui.TableLayout;

public class MenuPanel extends JPanel {
  public MenuPanel(MenuGroupBase menuGroup) {
    setLayout(new TableLayout(-1));
    for (ActionBase action : menuGroup.getItems()) {
      // Null items, which the toolbar and menu builders turn into separators, are skipped here, so
      // no separator appears.
      if (action != null) {
        super.add(toComponent(action));
      }
    }
  }

  private JComponent toComponent(ActionBase action) {
    if (action.isToggle()) {
      return new JToggleButton(action);
    } else {
      return new JButton(action);
    }
  }
}
