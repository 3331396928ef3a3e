/*
 * Builds a fixed, transparent horizontal toolbar from a menu group. Each plain action supplies its
 * own button, and null items become separators. Nested groups are left out, as are actions whose
 * class is listed in the exclusions.
 */
package ch.tachyon.sonics.gui;

import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.action.MenuGroupBase;

import java.awt.GridBagConstraints;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JToolBar;

import org.welrano.common.gui.TableLayout;

public class MenuToolBar extends JToolBar {
  public MenuToolBar(MenuGroupBase menuGroup, Class<?>... exclusions) {
    super(menuGroup.getText(), JToolBar.HORIZONTAL);
    Set<Class<?>> excludeSet = new HashSet<Class<?>>(Arrays.asList(exclusions));

    super.setFloatable(false);
    super.setOpaque(false);

    GridBagConstraints gdc = new GridBagConstraints();
    super.setLayout(new TableLayout(menuGroup.getItems().size(), gdc));

    // setup toolbar
    for (ActionBase action : menuGroup.getItems()) {
      if (action instanceof MenuGroupBase) {
        continue;
      } else if (action != null) {
        // Matching is on the exact runtime class, so a subclass of an excluded class still gets a
        // button.
        if (!excludeSet.contains(action.getClass())) {
          super.add(action.createButton(true));
        }
      } else {
        super.addSeparator();
      }
    }
  }

}
