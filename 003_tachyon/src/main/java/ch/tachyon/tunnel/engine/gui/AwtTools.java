package ch.tachyon.tunnel.engine.gui;

import java.awt.Component;
import java.awt.TextComponent;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * A set of useful AWT-related functions.
 */
public class AwtTools {

	private AwtTools() {
		// prevents instantiation of this utility class
	}

	/**
	 * Returns the window which is an ancestor of the given component. 
	 * @param cmp The component whose ancestor window will be looked up
	 * @return The window, or <code>null</code> if {@code cmp} is not in a window.
	 */
	public static Window getWindow(Component cmp) {
        // The search starts at the parent, so a Window passed in is not returned itself; null
        // means no ancestor is a Window.
        Component parent = cmp.getParent();
        while (parent != null && !(parent instanceof Window)) {
        	parent = parent.getParent();
        }
        return (Window) parent;
  }

	/**
	 * Wraps an action so that it will be executed only if the focus is <b>not</b>
	 * in a text component.
	 * @param target The action to execute for shortcut keys
	 * @return The wrapped action
	 */
	private static Action wrapShortcutKeyAction(final Action target) {
		// Focus is checked each time the key fires, in the window holding the event source, so the
		// same shortcut works again once focus leaves the text field.
		return new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				Object source = e.getSource();
				if (source instanceof Component) {
					Component cmp = (Component) source;
					Window window = getWindow(cmp);
					Component focused = window.getFocusOwner();
					// Both Swing and plain AWT text components block the shortcut.
					if(focused instanceof JTextComponent
							|| focused instanceof TextComponent)
						return;
				}
				target.actionPerformed(e);
			}
		};
	}

	/**
	 * Adds a keyboard shortcut to a button so that it is "clicked"
	 * when the user presses the given key. The key will not trigger
	 * the click if a text component has the focus.
	 * @param button The button that will be clicked
	 * @param keyStroke The key (or combination of keys)
	 */
	public static void addKeyboardShortcut(AbstractButton button,
			KeyStroke keyStroke) {
		addKeyboardShortcut(button, keyStroke, true);
	}

	/**
	 * Adds a keyboard shortcut to a button so that it is "clicked"
	 * when the user presses the given key.
	 * @param button The button that will be clicked
	 * @param keyStroke The key (or combination of keys)
	 * @param excludeTextInputComponent Specifies whether the key should
	 * 		not trigger the click if a text component has the focus. Set
	 * 		to <code>false</code> if the key trigger must always set off
	 * 		the button (usually the ESCAPE key).
	 */
	public static void addKeyboardShortcut(AbstractButton button,
			KeyStroke keyStroke, boolean excludeTextInputComponent) {
		// The shortcut invokes the button's own action rather than clicking it, so the button
		// needs one.
		if(button.getAction() == null)
			throw new IllegalArgumentException(
					"The button must have an action");

    // A fresh key object per call cannot collide with existing ActionMap entries; mapping the same
    // keystroke again replaces only the InputMap entry.
    Object actionKey = new Object();
    // Map the key to an action
    button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
    		keyStroke, actionKey);
    // Map the the action to the button "click"
    Action action = button.getAction();
    // Pass false for keys such as ESCAPE that must fire even while typing.
    if(excludeTextInputComponent)
    	action = wrapShortcutKeyAction(action);
    button.getActionMap().put(actionKey, action);
	}

	public static void addKeyboardShortcut(AbstractButton button, int keyCode) {
		// Modifiers 0: the bare key, without Shift, Ctrl or Alt.
		addKeyboardShortcut(button, KeyStroke.getKeyStroke(keyCode, 0));
	}

	/**
	 * The action is always wrapped, so it never fires while a text component has focus.
	 */
	public static void addKeyboardShortcut(JComponent button,
			KeyStroke keyStroke, Action action) {
    Object actionKey = new Object();
    // Map the key to an action
    button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
    		keyStroke, actionKey);
    // Map the the action to the button "click"
    button.getActionMap().put(actionKey, wrapShortcutKeyAction(action));
	}

	/**
	 * The caller picks the input-map condition, and the action is not wrapped, so it fires even in
	 * text components.
	 */
	public static void addKeyboardShortcut(JComponent button, int when,
			KeyStroke keyStroke, Action action) {
    Object actionKey = new Object();
    // Map the key to an action
    button.getInputMap(when).put(keyStroke, actionKey);
    // Map the the action to the button "click"
    button.getActionMap().put(actionKey, action);
	}
}
