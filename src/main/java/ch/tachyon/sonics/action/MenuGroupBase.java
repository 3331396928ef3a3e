package ch.tachyon.sonics.action;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.core.IToolboxItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Group of menu items.
 */
public class MenuGroupBase extends ActionBase {
    protected final Controller controller;

    /**
     * Entries are actions, nested groups or null for a separator. Entry order is menu order.
     */
    private List<ActionBase> items = new ArrayList<ActionBase>();

    /**
     * Create empty menu.
     */
    protected MenuGroupBase(Controller controller) {
        this.controller = controller;
    }

    public MenuGroupBase(Controller controller, String text) {
        this(controller);

        setText(text);
    }

    /**
     * Create menu with <code>text</code>.
     * 
     * @param parent
     *            parent menu
     * @param text
     *            text to be displayed on the menu
     */
    public MenuGroupBase(MenuGroupBase parent, String text) {
        // Only the controller is copied from parent. The parent link is set when the new group
        // goes through addItem, as addMenu does.
        this.controller = parent.controller;

        super.setText(text);
    }

    /**
     * Add menu.
     * 
     * @param text
     *            text to be displayed on the menu
     * @return new menu with <code>text</code>
     */
    public MenuGroupBase addMenu(String text) {
        MenuGroupBase menu = new MenuGroupBase(this, text);
        addItem(menu);
        return menu;
    }

    /**
     * Add menu item.
     * 
     * @param action
     *            menu item
     */
    public void addItem(ActionBase action) {
        // action must not be null, since its setters are called next. Use addSeparator for
        // separators.
        items.add(action);
        action.setController(controller);
        action.setParent(this);
    }

    /**
     * Add separator.
     */
    protected void addSeparator() {
        items.add(null);
    }

    /**
     * Get all items (menu items, nested menus and separators) in this menu group.
     * 
     * @return all items in this menu group
     */
    public List<ActionBase> getItems() {
        // Returns the stored list itself, separators included, so changes to it change this group.
        return items;
    }

    /**
     * Replace current item list with list of items.
     * 
     * @param items
     *            items <code>ActionBase</code> or <code>null</code> for separator
     */
    public void setItems(List<ActionBase> items) {
        // Later addItem and addSeparator calls append to the list passed here.
        this.items = items;
    }

    public boolean isRadioButtonGroup() {
        return false;
    }

    @Override
    public boolean isCategory() {
        return true;
    }

    @Override
    public List<IToolboxItem> getChildren() {
        // A new list on each call, with separators left out.
        List<IToolboxItem> result = new ArrayList<IToolboxItem>();
        for (ActionBase item : items) {
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }
}
