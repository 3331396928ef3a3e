/*
 * Builds the Help menu group: four help actions are created and appended in order to the inherited
 * item list, with one null separator before the last. Each action receives the controller, and
 * this menu as parent, through addItem, and the getters return the same instances held in the
 * list.
 */
package ch.tachyon.sonics.action;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.help.AboutAction;
import ch.tachyon.sonics.action.help.CheckForUpdatesAction;
import ch.tachyon.sonics.action.help.KeyboardShortcutsAction;
import ch.tachyon.sonics.action.help.UserManualAction;

import java.awt.event.KeyEvent;

/**
 * Help menu.
 */
public class HelpMenu extends MenuGroupBase {
    private UserManualAction userManualAction;
    private KeyboardShortcutsAction keyboardShortcutsAction;
    private CheckForUpdatesAction checkForUpdatesAction;
    private AboutAction aboutAction;

    /**
     * Create <code>HelpMenu</code>.
     */
    public HelpMenu(Controller controller) {
        super(controller);

        super.setDetails("Help", KeyEvent.VK_H);

        userManualAction = new UserManualAction();
        super.addItem(userManualAction);

        keyboardShortcutsAction = new KeyboardShortcutsAction();
        super.addItem(keyboardShortcutsAction);

        // The update check is the only action here that is given the controller in its
        // constructor; addItem then sets it on the action again.
        checkForUpdatesAction = new CheckForUpdatesAction(controller);
        super.addItem(checkForUpdatesAction);

        // The separator is stored as null, so getItems() has 5 entries and getChildren() has 4.
        super.addSeparator();

        aboutAction = new AboutAction();
        super.addItem(aboutAction);
    }

    public UserManualAction getUserManualAction() {
        return userManualAction;
    }

    public KeyboardShortcutsAction getKeyboardShortcutsAction() {
        return keyboardShortcutsAction;
    }

    public CheckForUpdatesAction getCheckForUpdatesAction() {
        return checkForUpdatesAction;
    }

    public AboutAction getAboutAction() {
        return aboutAction;
    }
}
