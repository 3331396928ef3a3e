/*
 * Builds the titled toolbox side panel: a search row across the top and, below it, a scrollable
 * tree of tools. The tree is built from the effects that EffectLoader loads and from the menu
 * grouping that ToolboxBuilder derives from the menu bar. Callers can pin the panel's preferred
 * width with setWidth and release it with resetWidth. Only the preferred width is overridden; the
 * height still comes from the normal layout.
 */
package ch.tachyon.sonics.gui.toolbox;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.MenuBar;
import ch.tachyon.sonics.action.MenuGroupBase;
import ch.tachyon.sonics.core.Effect;
import ch.tachyon.sonics.core.EffectLoader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;

import org.welrano.common.gui.IconLoader;
import org.welrano.common.gui.TableLayout;
import org.welrano.common.utils.Platform;

public class ToolboxPanel extends JPanel {

    private JTextField searchField;

    /**
     * A value of -1, or any value that is not positive, means no override; any width above zero
     * replaces the preferred width reported by the layout.
     */
    private int width = -1;

    public ToolboxPanel(Controller controller, MenuBar menus) {
        super();

        setBorder(new TitledBorder("Toolbox"));
        setLayout(new BorderLayout());

        JPanel searchPanel = createSearchPanel();
        add(searchPanel, BorderLayout.NORTH);
        JComponent tools = createToolsPanel(menus, controller);
        add(tools, BorderLayout.CENTER);

    }

    private JPanel createSearchPanel() {
        JPanel panel = new JPanel();
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // The constraints ask for horizontal fill so that cells stretch along the row; the search
        // field is added later with weightx 1 so that it takes the spare width.
        panel.setLayout(new TableLayout(3, gbc));

        JLabel label = new JLabel("Search: ");
        panel.add(label);

        searchField = new JTextField();
        // On macOS the field uses the native search variant and the label is hidden; the clear
        // button's toolbar is then also left out, as the check near the end of this method shows.
        if (Platform.isMacOsX()) {
            searchField.putClientProperty("JTextField.variant", "search");
            label.setVisible(false);
        }
        searchField.setToolTipText("Type keywords to search");
        gbc.weightx = 1;
        panel.add(searchField, gbc);

        JToolBar clearToolbar = new JToolBar();
        clearToolbar.setFloatable(false);
        clearToolbar.setBorderPainted(false);
        clearToolbar.setOpaque(false);
        Action clear = new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
            }
        };

        clear.putValue(Action.SMALL_ICON, IconLoader.getImageIcon(getClass(), "Clear.png", 16, 16));
        clear.putValue(Action.SHORT_DESCRIPTION, "<html><body>Clear search<p>(Display all plugins)</body></html>");

        JButton clearButton = new JButton(clear);
        clearButton.putClientProperty("JButton.buttonType", "toolbar");
        clearToolbar.add(clearButton);

        // The clear toolbar is created on every platform but only added to the panel outside
        // macOS.
        if (!Platform.isMacOsX()) {
            panel.add(clearToolbar);
        }

        return panel;
    }

    private JComponent createToolsPanel(MenuBar menus, Controller controller) {
        List<Effect> effects = null;
        // A load failure is rethrown unchecked, so constructing the panel fails instead of showing
        // a toolbox with no plugins.
        try {
            effects = EffectLoader.loadEffects();
        } catch (IOException ex) {
            throw new RuntimeException("Cannot load plugins", ex);
        }
        List<MenuGroupBase> toolBoxStructure = ToolboxBuilder.buildToolbox(menus);
        JComponent result = new ToolTreePanel(toolBoxStructure, effects, controller);
        // The tree is placed WEST in one panel and NORTH in another, so it keeps its preferred
        // size at the top left instead of being stretched to fill the scroll viewport.
        JPanel lefter = new JPanel();
        lefter.setLayout(new BorderLayout());
        lefter.add(result, BorderLayout.WEST);
        JPanel topper = new JPanel();
        topper.setLayout(new BorderLayout());
        topper.add(lefter, BorderLayout.NORTH);
        JScrollPane scroller = new JScrollPane(topper);
        // Each arrow or wheel step scrolls 16 pixels in either direction.
        scroller.getVerticalScrollBar().setUnitIncrement(16);
        scroller.getHorizontalScrollBar().setUnitIncrement(16);
        return scroller;
    }

    public void setWidth(int width) {
        this.width = width;
        // Revalidating makes the parent layout ask getPreferredSize again and pick up the new
        // width.
        revalidate();
    }

    public void resetWidth() {
        width = -1;
        revalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension result = super.getPreferredSize();
        // Example: after setWidth(250), a layout size of 180x400 is reported as 250x400.
        if (width > 0) {
            result = new Dimension(width, result.height);
        }
        return result;
    }

}
