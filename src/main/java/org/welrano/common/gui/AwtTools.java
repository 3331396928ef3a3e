package org.welrano.common.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.RenderingHints;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.text.JTextComponent;

import org.welrano.common.utils.Platform;

/**
 * A set of useful AWT-related functions.
 */
public class AwtTools {

	/**
	 * Told after each look and feel change, once the component trees use it. Held weakly, as
	 * callers never remove themselves.
	 */
	private static final Set<ILafListener> postLafListeners = Collections.synchronizedSet(
			Collections.newSetFromMap(new WeakHashMap<ILafListener, Boolean>()));

	/**
	 * Components outside any window tree (popup menus) that must follow look and feel changes.
	 */
	private static final Set<Component> detachedComponents = Collections.synchronizedSet(
			Collections.newSetFromMap(new WeakHashMap<Component, Boolean>()));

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
	public static Action wrapShortcutKeyAction(final Action target) {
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

	/**
	 * Hooks the look and feel changes: whoever switches it, every window tree and detached
	 * component is updated on the Swing thread, then the post look and feel listeners are told.
	 * On the Swing thread this runs within the switch, so that whatever the switching code builds
	 * next (such as a rebuilt frame) finds the listeners' caches already reset.
	 */
	public static void init() {
		UIManager.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (!"lookAndFeel".equals(evt.getPropertyName()))
					return;
				final LookAndFeel laf = (LookAndFeel) evt.getNewValue();
				invokeInSwing(new Runnable() {
					public void run() {
						lookAndFeelChanged(laf == null ? null : laf.getClass().getName());
					}
				});
			}
		});
	}

	private static void lookAndFeelChanged(String lafClassName) {
		for (Window window : Window.getWindows()) {
			SwingUtilities.updateComponentTreeUI(window);
		}
		for (Component cmp : snapshot(detachedComponents)) {
			SwingUtilities.updateComponentTreeUI(cmp);
		}
		for (ILafListener listener : snapshot(postLafListeners)) {
			listener.lookAndFeelChanged(lafClassName);
		}
	}

	private static <T> List<T> snapshot(Set<T> set) {
		synchronized (set) {
			return new ArrayList<T>(set);
		}
	}

	public static void addPostLafListener(ILafListener listener) {
		postLafListeners.add(listener);
	}

	/**
	 * Registers a component that is not part of a window tree, such as a popup menu, so that it
	 * follows look and feel changes too.
	 */
	public static void addDetachedComponent(Component cmp) {
		detachedComponents.add(cmp);
	}

	/**
	 * The misspelled name is the one the callers use.
	 */
	public static void swithToLookAndFeel(String lafClassName) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
		UIManager.setLookAndFeel(lafClassName);
	}

	/**
	 * Switches to the platform's look and feel; a failure keeps the current one.
	 */
	public static void switchToNativeLookAndFeel() {
		try {
			swithToLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * @throws ClassNotFoundException if Nimbus is not installed, or cannot be switched to
	 */
	public static void switchToNimbusLookAndFeel() throws ClassNotFoundException {
		for (LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
			if (info.getName().equals("Nimbus")) {
				try {
					swithToLookAndFeel(info.getClassName());
					return;
				} catch (ClassNotFoundException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new ClassNotFoundException(info.getClassName(), ex);
				}
			}
		}
		throw new ClassNotFoundException("Nimbus look and feel");
	}

	/**
	 * Runs the task on the Swing thread: at once when already there, later otherwise.
	 */
	public static void invokeInSwing(Runnable task) {
		if (SwingUtilities.isEventDispatchThread())
			task.run();
		else
			SwingUtilities.invokeLater(task);
	}

	/**
	 * Runs the task on the Swing thread and waits for it. A runtime exception or error of the task
	 * is thrown again here; an interruption ends the wait with the interrupt flag set.
	 */
	public static void invokeAndWait(Runnable task) {
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(task);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException ex) {
			Throwable cause = ex.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new RuntimeException(cause);
		}
	}

	/**
	 * Waits until the events queued so far on the Swing thread have been handled. Does nothing on
	 * the Swing thread itself.
	 */
	public static void flushEDT() {
		if (SwingUtilities.isEventDispatchThread())
			return;
		invokeAndWait(new Runnable() {
			public void run() {
				// The queue is handled in order, so reaching this means the earlier events are done
			}
		});
	}

	public static void centerWindowOn(Window window, Component parent) {
		window.setLocationRelativeTo(parent);
	}

	public static void centerWindowOnScreen(Window window) {
		window.setLocationRelativeTo(null);
	}

	/**
	 * Asks a question with the given texts for the yes and no buttons, plus a cancel button. Closing
	 * the dialog counts as cancel.
	 * @param defaultOption JOptionPane.YES_OPTION, NO_OPTION or CANCEL_OPTION: the button that has
	 *        the focus first
	 * @return JOptionPane.YES_OPTION, NO_OPTION or CANCEL_OPTION
	 */
	public static int showYesNoCancelDialog(Component parent, String message, String title,
			String yesText, String noText, int defaultOption) {
		Object[] options = { yesText, noText, UIManager.getString("OptionPane.cancelButtonText") };
		int result = JOptionPane.showOptionDialog(parent, message, title,
				JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
				options[defaultOption]);
		if (result == JOptionPane.CLOSED_OPTION)
			return JOptionPane.CANCEL_OPTION;
		return result;
	}

	/**
	 * Background of the component under the current look and feel.
	 */
	public static Color backgroundColor(Component cmp) {
		Color result = cmp.getBackground();
		if (result == null)
			result = UIManager.getColor("Panel.background");
		return result;
	}

	/**
	 * The look and feel color of the given key, or the default if it defines none.
	 */
	public static Color foregroundColor(Component cmp, String uiKey, Color defaultColor) {
		Color result = UIManager.getColor(uiKey);
		if (result == null)
			result = defaultColor;
		return result;
	}

	/**
	 * Removes the mouse listeners of a component that is being discarded, and the action listeners
	 * of a button, so that they no longer hold what they refer to.
	 */
	public static void cleanupListeners(Component cmp) {
		for (MouseListener listener : cmp.getMouseListeners())
			cmp.removeMouseListener(listener);
		for (MouseMotionListener listener : cmp.getMouseMotionListeners())
			cmp.removeMouseMotionListener(listener);
		if (cmp instanceof AbstractButton) {
			AbstractButton button = (AbstractButton) cmp;
			for (ActionListener listener : button.getActionListeners())
				button.removeActionListener(listener);
		}
	}

	/**
	 * Cleans up the listeners of a container and of all its descendants, detaches the actions of
	 * their buttons, and empties the container.
	 */
	public static void cleanupComponents(Container container) {
		for (Component cmp : container.getComponents()) {
			if (cmp instanceof Container)
				cleanupComponents((Container) cmp);
			if (cmp instanceof AbstractButton)
				((AbstractButton) cmp).setAction(null);
			cleanupListeners(cmp);
		}
		cleanupListeners(container);
		container.removeAll();
	}

	/**
	 * Rendering hints for quality, such as antialiased curves.
	 */
	public static void setupHighQuality(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
	}

	/**
	 * Rendering hints for speed: no antialiasing, nearest-neighbour image scaling.
	 */
	public static void setupHighSpeed(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
	}

	/**
	 * Size of a text area of the given number of columns and rows in the font of the graphics,
	 * plus the given margins in pixels.
	 */
	public static Dimension getTypicalDimension(Graphics2D g, int nbColumns, int nbRows,
			int marginWidth, int marginHeight) {
		FontMetrics metrics = g.getFontMetrics();
		return new Dimension(nbColumns * metrics.charWidth('n') + marginWidth,
				nbRows * metrics.getHeight() + marginHeight);
	}

	/**
	 * Refresh rate of the default screen in Hz, or 0 when it is unknown or there is no screen.
	 */
	public static int getScreenRefreshRate() {
		try {
			return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
					.getDisplayMode().getRefreshRate();
		} catch (HeadlessException ex) {
			return 0;
		}
	}

	public static int getScreenX(MouseEvent e) {
		return e.getXOnScreen();
	}

	public static int getScreenY(MouseEvent e) {
		return e.getYOnScreen();
	}

	/**
	 * The right button, or on Mac OS X a left click with the control key.
	 */
	public static boolean isRightButton(MouseEvent e) {
		if (SwingUtilities.isRightMouseButton(e))
			return true;
		return Platform.isMacOsX() && e.isControlDown() && SwingUtilities.isLeftMouseButton(e);
	}

	public static boolean isLeftButton(MouseEvent e) {
		return SwingUtilities.isLeftMouseButton(e) && !isRightButton(e);
	}

	/**
	 * @param modifiers The modifiers of an action event
	 */
	public static boolean isShiftClick(int modifiers) {
		return (modifiers & ActionEvent.SHIFT_MASK) != 0;
	}

	/**
	 * Adding a range to the selection: the menu shortcut key (control, or command on Mac OS X).
	 */
	public static boolean isMultiSelect(MouseEvent e) {
		return (e.getModifiersEx() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) != 0;
	}

	/**
	 * Extending the nearest range up to the click: the shift key.
	 */
	public static boolean isContiguousMultiSelect(MouseEvent e) {
		return e.isShiftDown();
	}
}
