/*
 * Base for Swing actions that build their own toolbar buttons and menu items and run their work in
 * stages across threads. A trigger clones the action and registers the clone with ActionPool. The
 * clone then runs preProcess on a pool thread, guiPreProcess on the event thread, process on a
 * pool thread under the current file's write lock, and guiPostProcess on the event thread. A false
 * result or an exception at any stage ends the chain and removes the clone from the pool. Created
 * components keep their selected state in step with the action through the selected property,
 * guarded by the shared manualUpdate flag.
 */
package ch.tachyon.sonics.action;

import ch.tachyon.sonics.ActionPool;
import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.core.IToolboxItem;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.gui.message.Message;
import ch.tachyon.sonics.gui.message.MessageType;
import ch.tachyon.sonics.gui.progress.ProgressManager;
import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.Utils;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.sourceforge.napkinlaf.NapkinLookAndFeel;

import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.HtmlEncoder;
import org.welrano.common.gui.IconLoader;
import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;
import org.welrano.common.utils.Platform;

/**
 * Implements common functions of actions.
 */
public abstract class ActionBase extends AbstractAction implements Cloneable, IToolboxItem {
   
   private static final boolean PHILIPPE_LANG_MODE = false;
   
   /**
    * These strings equal the values of Action.LARGE_ICON_KEY and Action.SELECTED_KEY, so on Java
    * 1.6 and later Swing components read them directly; createButton copies the large icon by hand
    * only when Platform.isBelowJava16().
    */
   private static final String SWING_LARGE_ICON_KEY = "SwingLargeIconKey";
   private static final String SWING_SELECTED_KEY = "SwingSelectedKey";
   
   /**
    * Tooltip patterns where {0} is the action text, {1} the description and {2} the shortcut;
    * getFullTooltipText picks one by a 3-bit index.
    */
   private static final String TEXT_FORMAT = "<html><body><b>{0}</b></body></html>";
   private static final String TEXT_DESCRIPTION_FORMAT = "<html><body><b>{0}</b><p>{1}</body></html>";
   private static final String TEXT_SHORTCUT_FORMAT = "<html><body><b>{0}</b><p><small><i>Shortcut key: </i>{2}</small></font></body></html>";
   private static final String SHORTCUT_FORMAT = "<html><body><small><i>Shortcut key: </i>{2}</small></body></html>";
   private static final String DESCRIPTION_FORMAT = "<html><body>{1}</body></html>";
   private static final String DESCRIPTION_SHORTCUT_FORMAT = "<html><body>{1}<p><small><i>Shortcut key: </i>{2}</small></body></html>";
   private static final String TEXT_SHORTCUT_DESCRIPTION_FORMAT = "<html><body><b>{0}</b><p>{1}<p><small><i>Shortcut key: </i>{2}</small></body></html>";
   
   
   /**
    * One cached pool shared by every action's background stages; its threads come from
    * ActionThreadFactory and cleanup shuts it down.
    */
   private static final ExecutorService threadPool = Executors.newCachedThreadPool(new ActionThreadFactory());
   
   /**
    * Set by setController; when it stays null, as after only setSession, process runs without a
    * progress monitor.
    */
   protected Controller controller;
   protected Session session;
   private ActionBase parent;
   /**
    * Created lazily by addKeyboardShortcut; each keystroke is installed on every created button
    * and menu item, and listed in tooltips when there is no accelerator.
    */
   private List<KeyStroke> keyboardShortcuts;
   /**
    * True while this code itself pushes a selected state between the action and a component, so
    * the listener on the other side does not echo it back; shared by all components of this
    * action.
    */
   private boolean manualUpdate = false;
   /**
    * Only the last toolbar button and the last menu item are kept; each create call replaces the
    * previous one.
    */
   private AbstractButton toolbarButton = null; 
   private JMenuItem menuItem = null;
   /**
    * Mirrors the selected state so setSelected can fire a property change only on a real change.
    */
   private boolean lastSelected = false;
   /**
    * Set on each clone from its triggering event and read through getModifiers.
    */
   private transient int modifiers;
   

   /**
    * The session is taken from the controller before lookupIcon and init run, so init sees both
    * fields filled; each call repeats the icon lookup and init.
    */
   public void setController(Controller controller) {
      this.controller = controller;
      session = controller.getSession();
      lookupIcon();
      init();
   }
   
   /**
    * Leaves controller unchanged, so a later process stage creates a progress monitor only if a
    * controller was set earlier.
    */
   public void setSession(Session session) {
      this.session = session;
      lookupIcon();
      init();
   }
   
   
   
   
   /////////////////////////////////////////////////////
   //   Icon
   /////////////////////////////////////////////////////
  
   
   protected int getIconSize() {
      // Subclasses return a larger size to get a bigger toolbar icon; 16 is also the size of the
      // menu icon.
      return 16;
   }
   
   
   /**
    * The resource name comes from the simple class name, so a class ending in ZoomAction looks up
    * "ZoomAction.png" next to its class. If the size is not 16, a separate 16×16 icon goes to
    * SMALL_ICON. If it is 16, the same lookup result, null included, is stored there.
    */
   private void lookupIcon() {
      String path = getClass().getName();
      int lastDot = path.lastIndexOf('.');
      String name  = path.substring(lastDot + 1) + ".png";
      
      int size = getIconSize();
      ImageIcon icon = IconLoader.getImageIcon(getClass(), name, size, size);
      if (icon != null) {
         putValue(SWING_LARGE_ICON_KEY, icon);
      }
      
      if (getIconSize() != 16) {
         icon = IconLoader.getImageIcon(getClass(), name, 16, 16);
         if (icon != null) {
            putValue(SMALL_ICON, icon);
         }
      } else {
         putValue(SMALL_ICON, icon);
      }
   }
   
   
   
   
   /////////////////////////////////////////////////////
   //   Setup
   /////////////////////////////////////////////////////
   
   
   protected void init() {
   }
   
   
   public ActionBase getParent() {
      return parent;
   }
   
   
   protected void setParent(ActionBase parent) {
      this.parent = parent;
   }
   
   
   /**
    * The default toolkit's menu shortcut mask, for example Command on macOS and Control on most
    * other platforms.
    */
   protected static int getMenuModifier() {
      return Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
   }
   
   
   
   /////////////////////////////////////////////////////
   //   Form
   /////////////////////////////////////////////////////
   
   
   protected void setDetails(String text, int menuShortCut, int mnemonic) {
      // The shortcut goes through setAccelerator(int), so it gets the menu modifier and Shift when
      // it is upper case.
      setText(text);
      setAccelerator(menuShortCut);
      setMnemonic(mnemonic);
   }
   
   
   protected void setDetails(String text, int mnemonic) {
      setText(text);
      setMnemonic(mnemonic);
   }
  

   protected void setText(String text) {
      putValue(NAME, text);
   }

   
   public String getText() {
      return (String)getValue(NAME);
   }
   
   
   public String getName() {
      return getText();
   }
   
   
   /**
    * Used as the progress monitor's title; subclasses may override it.
    */
   protected String getProgressTitle() {
      return getText();
   }
   
   
   public void setIcon(Icon icon) {
      putValue(SMALL_ICON, icon);
   }

   
   public Icon getIcon() {
      return (Icon)getValue(SMALL_ICON);
   }
   
   

   protected void setTooltip(String text) {
      putValue(SHORT_DESCRIPTION, text);
   }
   
   
   public String getTooltip() {
      return (String)getValue(SHORT_DESCRIPTION);
   }
   
   
   protected void setAccelerator(int key) {
      // This local variable shadows the modifiers field and is used only for the keystroke.
      int modifiers = 0;
      
      // Example: 'z' becomes VK_Z with the menu mask, while 'Z' becomes VK_Z with the menu mask
      // plus Shift. Letter key codes match upper-case characters, so lower case is converted.
      if (Character.isUpperCase(key)) {
         modifiers = KeyEvent.SHIFT_DOWN_MASK;
      } else {
         key = Character.toUpperCase(key);
      }
      KeyStroke keyStroke = KeyStroke.getKeyStroke(key, getMenuModifier() | modifiers);
      setAccelerator(keyStroke);
   }



   protected void setAccelerator(KeyStroke keyStroke) {
      putValue(ACCELERATOR_KEY, keyStroke);
   }
   
   
   protected void setMnemonic(int mnemonic) {
      // Mnemonics are not set on macOS, so the key stays absent there.
      if (!Platform.isMacOsX()) putValue(MNEMONIC_KEY, mnemonic);
   }
   
   
   protected void addKeyboardShortcut(int keyCode) {
      // A bare key with no modifiers, such as a function key.
      addKeyboardShortcut(KeyStroke.getKeyStroke(keyCode, 0));
   }
   
   
   protected void addKeyboardShortcut(KeyStroke keyStroke) {
      if (keyboardShortcuts == null) {
         keyboardShortcuts = new ArrayList<KeyStroke>(2);
      }
      keyboardShortcuts.add(keyStroke);
   }
   
   
   /**
    * Synchronized so lastSelected and the change check stay consistent across threads. putValue
    * fires the property change that the component listeners react to.
    */
   public synchronized void setSelected(boolean value) {
      if (value != lastSelected) {
         putValue(SWING_SELECTED_KEY, value);
      }
      lastSelected = value;
   }

   
   protected boolean isSelected() {
      return lastSelected;
   }

   
   /**
    * Holds the modifiers of the event that started this clone; it is 0 on the original action and
    * for a null event.
    */
   protected final int getModifiers() {
      return modifiers;
   }
   
   
   
   /////////////////////////////////////////////////////
   //   Performer
   /////////////////////////////////////////////////////
   
      
   public ActionDisplayType getDisplayType() {
      // Subclasses override this to get toggle, checkbox or radio components from createButton and
      // createMenuItem.
      return ActionDisplayType.NORMAL;
   }
   

   /**
    * RADIO is not counted as a toggle; the create methods test it separately.
    */
   public final boolean isToggle() {
      if (getDisplayType() == ActionDisplayType.CHECKBOX ||
          getDisplayType() == ActionDisplayType.TOGGLE) {
         return true;
      } else {
         return false;
      }
   }


   /**
    * Each trigger runs on its own clone, so modifiers and the ActionPool entry belong to one run.
    * Fields of this class such as controller, session and keyboardShortcuts are shared by
    * reference with the original.
    */
   final public void actionPerformed(ActionEvent e) {
      ActionBase instance = clone();
      instance.modifiers = e == null ? 0 : e.getModifiers();
      instance.perform(e);
   }
   
   
   /**
    * Submits a stage to the shared pool; after cleanup the executor rejects new work.
    */
   private void launch(Runnable runnable) {
      threadPool.execute(runnable);
   }
   
   
   /**
    * The stages are built in reverse order so that each one can refer to the next. Execution order
    * is preProcess (pool), preGui (event thread), process (pool), postGui (event thread). Each
    * branch ends by removing this clone from ActionPool: on a false result, on an exception, or in
    * postGui's finally block.
    */
   private void perform(final ActionEvent e) {
      // If ActionPool refuses this clone, nothing runs and nothing is logged.
      if (!ActionPool.addActiveAction(this)) {
         return;
      }
      
      // Logs on the calling thread before any stage starts, using the current file and its
      // selection.
      logAction(getAudioFile());
      
      final Runnable postGui = new Runnable() {
         public void run() {
            try {
               guiPostProcess(e);
            } catch (Throwable ex) {
               Debug.error(ex);
            } finally {
               // Runs even if guiPostProcess throws, so the active entry is always cleared at the
               // end of a successful run.
               ActionPool.removeActiveAction(ActionBase.this);
            }
         }
      };
      
      
      final Runnable process = new Runnable() {
         public void run() {
            IProgressMonitor progressMonitor = null;
            try {
               // A progress monitor exists only with a controller; it is registered under this
               // clone and disposed in the outer finally block.
               if (controller != null) {
                  ProgressManager pm = controller.getProgressManager();
                  progressMonitor = pm.createProgressMonitor(getProgressTitle());
                  
                  ActionPool.setProgressMonitor(ActionBase.this, progressMonitor);
                  progressMonitor.setText(getActionName());
               }

               // The current file is looked up again here, on the worker thread.
               AudioFile file = getAudioFile();
               boolean res = false;
               
               String actionName = getActionName();
               // The write lock covers preProcessSelection, process and postProcessSelection. The
               // inner finally releases it on abort or error as well. With no file, none of these
               // lock or selection steps happen.
               if (file != null) file.lockWrite(actionName, true, progressMonitor);
               try {
                  if (file != null) preProcessSelection(file);
                  res = process(e, progressMonitor);
                  if (file != null && res) postProcessSelection(file);
               } finally {
                  if (file != null) file.unlockWrite(actionName);
               }
               
               // The GUI post-step runs only when process reported success; otherwise the run ends
               // here.
               if (res) {
                  SwingUtilities.invokeLater(postGui);
               } else {
                  ActionPool.removeActiveAction(ActionBase.this);
               }
            } catch (OperationAbortedException ex) {
               ActionPool.removeActiveAction(ActionBase.this);
            } catch (Throwable ex) {
               Debug.error(ex);
               ActionPool.removeActiveAction(ActionBase.this);
            } finally {
               if (progressMonitor != null) progressMonitor.dispose();
            }
         }
      };
      
      
      final Runnable preGui = new Runnable() {
         public void run() {
            try {
               boolean res = guiPreProcess(e);
               if (res) {
                  // Goes back to the pool so the heavy work does not block the event thread.
                  launch(process);
               } else {
                  ActionPool.removeActiveAction(ActionBase.this);
               }
            } catch (Throwable ex) {
               Debug.error(ex);
               ActionPool.removeActiveAction(ActionBase.this);
            }
         }
      };
     
      
      final Runnable preProcess = new Runnable() {
         public void run() {
            try {
               boolean res = preProcess(e);
               if (res) {
                  SwingUtilities.invokeLater(preGui);
               } else {
                  ActionPool.removeActiveAction(ActionBase.this);
               }
            } catch (Throwable ex) {
               Debug.error(ex);
               ActionPool.removeActiveAction(ActionBase.this);
            }
         }
      };
      
      // actionPerformed returns at once; all further work is asynchronous.
      launch(preProcess); 
   }
   
   
   /////////////////////////////////////////////////////
   //   Performers
   /////////////////////////////////////////////////////
   
   
   /**
    * Executed in the background thread, before processing.
    * This must be fast and quiet. Return false to cancel execution. By default,
    * always true.
    */
   protected boolean preProcess(ActionEvent e) throws Exception {
      return true;
   }
   
   
   /**
    * Executed in the AWT event thread, before processing. Return false to cancel execution. By default,
    * always true.
    */
   protected boolean guiPreProcess(ActionEvent e) throws Exception {
      return true;
   }



   /**
    * Executed in the background thread. To be overriden. By default: adds the current
    * selection to the selection history.
    */
   protected void preProcessSelection(AudioFile audioFile) {
      audioFile.addCurrentSelectionToHistory();
   }
   
   
   
   /**
    * Executed in the background thread. To be overriden. By default: do nothing.
    * @param progress A progress monitor that can be updated to show progress to the user, or null.
    * @return Whether the action was performed, that is whatever dependants (e.g. the postProcess
    *         methods) can be run. Return false e.g. in the case that the action was cancelled by the user.
    */
   protected boolean process(ActionEvent e, IProgressMonitor progress) throws Exception {
      return true;
   }


   /**
    * Executed in the background thread. To be overriden. By default: do nothing.
    */
   protected void postProcessSelection(AudioFile audioFile) {}
   
   
   
   /**
    * Executed in the AWT event thread. To be overriden. By default: do nothing.
    */
   protected void guiPostProcess(ActionEvent e) throws Exception {
   }
   
   
   
   /////////////////////////////////////////////////////
   //   Implementation
   /////////////////////////////////////////////////////

   
   protected AudioFile getAudioFile() {
      // Without a session there is no file, so process runs unlocked and the selection hooks are
      // skipped.
      if (session == null) return null;
      return session.getCurrentFile();
   } 


   /**
    * Example: "NormalizeAction" gives "Normalize"; a class name not ending in "Action" is returned
    * whole.
    */
   protected String getActionName() {
      String result = getClass().getSimpleName();
      if (result.endsWith("Action")) {
         result = result.substring(0, result.length() - "Action".length());
      }
      return result;
   }

   
   private void logAction(AudioFile file) {
      String actionType = getActionName();
      if (file == null) {
         Debug.info("{0} on no file", actionType);
      } else {
         SelectionInfo sInfo = file.getSelection();
         Debug.info("{0} on file {1}, {2}", actionType, file, sInfo); 
      }
   }
   
   
   /**
    * To be thread-safe: this could be called from a background thread!
    */
   protected void logActionSuccessful(AudioFile file, String actionName) {
      String text = actionName + " applied";

      
      // Details stay null when there is no file or the file has no backing file.
      String details;
      if (file != null && file.getFile() != null) {
         details = "The effect was applied on file \"" + file.getFile().getName() + "\"";
      } else {
         details = null;
      }
      
      Message message = new Message(MessageType.SUCCESSFUL, text, details);
      message.publish();
   }
   
   
   /**
    * To be thread-safe: this could be called from a background thread!
    */
   protected void logActionWarning(AudioFile file, String actionName, String operation) {
      // The operation must not be null, since equals is called on it below. "cancelled" adds the
      // note that the file was not modified; any other word adds the note about partial
      // modification.
      String text = actionName + " " + operation;

      
      String details;
      if (file != null && file.getFile() != null) {
         details = "The effect was started on file \"" + file.getFile().getName() + "\".\n";
      } else {
         details = "";
      }
      
      if (operation.equals("cancelled")) {
         details += "The file has not been modified.";
      } else {
         details += "Only a part of the selection has been modified.";
      }
      
      Message message = new Message(MessageType.WARNING, text, details);
      message.publish();
   }
   
   
   /**
    * The CloneNotSupportedException cannot occur because this class implements Cloneable, so it
    * maps to InternalError.
    */
   public ActionBase clone() {
      try {
         return (ActionBase)super.clone();
      } catch (CloneNotSupportedException ex) {
         throw new InternalError();
      }
   }
   
   
   
   ///////////////////////////////////////////////////////
   //   Tree Items
   ///////////////////////////////////////////////////////
   
   
   
   private boolean isWorthDisplayingShortcut() {
      // Called only when an accelerator exists. It is worth showing only when the keystroke has no
      // modifiers and its key char is printable ASCII (32 to 126).
      KeyStroke accel = (KeyStroke)super.getValue(ACCELERATOR_KEY);
      if (accel.getModifiers() != 0) return false;
      char keyChar = accel.getKeyChar();
      if (keyChar >= 32 && keyChar < 127) {
         return true;
      } else {
         return false;
      }
   }
   
   
   /**
    * On macOS a menu item gets only the plain description. Otherwise an accelerator is shown on
    * buttons always and in menus only when isWorthDisplayingShortcut allows it. With no
    * accelerator, the extra shortcuts are joined by commas.
    */
   protected String getFullTooltipText(boolean menu, boolean iconOnly) {
      String text = null;
      String description = null;
      String shortcut = null;
      
      if (iconOnly) {
         text = getText();
      }
      description = getTooltip();
      
      if (menu && Platform.isMacOsX()) {
         return description; 
      }
      
      KeyStroke accel = (KeyStroke)super.getValue(ACCELERATOR_KEY);
      if (accel != null) {
         if (!menu || isWorthDisplayingShortcut()) {
            shortcut = (KeyEvent.getKeyModifiersText(accel.getModifiers()) + " " + KeyEvent.getKeyText(accel.getKeyCode()));
         }
      } else if (keyboardShortcuts != null) {
         for (KeyStroke keyStroke : keyboardShortcuts) {
            String shortcut0 = KeyEvent.getKeyText(keyStroke.getKeyCode());
            if (keyStroke.getModifiers() != 0) {
               shortcut0 = KeyEvent.getKeyModifiersText(keyStroke.getModifiers()) + " " + shortcut0;
            }
            if (shortcut == null) {
               shortcut = shortcut0;
            } else {
               shortcut += (", " + shortcut0);
            }
         }
      }
      
      // Bits are text 4, description 2, shortcut 1. Example: an icon-only toolbar button with a
      // description and an accelerator gives 4+2+1=7, the full pattern. A menu item with only a
      // description gives 2. Nothing at all gives 0, a null pattern, and so no tooltip.
      int indexer = (text != null ? 4 : 0) +
      (description != null ? 2 : 0) +
      (shortcut != null ? 1 : 0);
      
      String[] formats = new String[] { 
         null,
         SHORTCUT_FORMAT,
         DESCRIPTION_FORMAT,
         DESCRIPTION_SHORTCUT_FORMAT,
         TEXT_FORMAT,
         TEXT_SHORTCUT_FORMAT,
         TEXT_DESCRIPTION_FORMAT,
         TEXT_SHORTCUT_DESCRIPTION_FORMAT
      };
      
      String pattern = formats[indexer];
      if (pattern == null) return null;
      return HtmlEncoder.escape(pattern, text, description, shortcut);
   }
   
   
   /**
    * Hook called last in createButton with the finished button.
    */
   protected void buttonCreated(AbstractButton button) {}
   
   
   public AbstractButton createButton(boolean toolbar) {
      AbstractButton button;      
      if (isToggle() || getDisplayType() == ActionDisplayType.RADIO) {
         final JToggleButton result;
         // Toolbars always get a JToggleButton for toggle, checkbox and radio types. Elsewhere
         // CHECKBOX gives a JCheckBox and RADIO a JRadioButton.
         if (getDisplayType() == ActionDisplayType.TOGGLE || toolbar) {
            result = new JToggleButton(this);
         } else {
            if (getDisplayType() == ActionDisplayType.CHECKBOX) {
               result = new JCheckBox(this);
            } else {
               result = new JRadioButton(this);
            }
         }
         result.setSelected(isSelected());
         
         // Action to component: a change of the selected property is applied to the button later
         // on the event thread, with manualUpdate set. From Java 1.6 on, the event is skipped
         // while manualUpdate is already set, meaning the change came from this code.
         addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
               if (evt.getPropertyName().equals(SWING_SELECTED_KEY)) {
                  if (manualUpdate && !Platform.isBelowJava16()) return;
                  final Boolean oldValue = (Boolean)evt.getOldValue();
                  final Boolean newValue = (Boolean)evt.getNewValue();
                  if (!Utils.eq(oldValue, newValue) && newValue != null) {
                     SwingUtilities.invokeLater(new Runnable() {
                        public void run() {                           
                           manualUpdate = true;
                           result.setSelected(newValue);
                           manualUpdate = false;
                        }
                     });
                  }
               }
            }
         });
         
         // Component to action: a user click that makes the states differ is pushed to
         // setSelected, with manualUpdate set so the property listener above ignores the resulting
         // event.
         result.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
               if (manualUpdate) return;
               if (result.isSelected() != isSelected()) {
                  manualUpdate = true;
                  setSelected(result.isSelected());
                  manualUpdate = false;
               }
            }
         });
         
         button = result;
      } else {
         JButton result = new JButton(this);
         button = result;
      }
  
      
      // Buttons never show the mnemonic; menu items keep it.
      button.setMnemonic(0);
      

      if (Platform.isBelowJava16() && toolbar) {
         Icon icon = (Icon)super.getValue(SWING_LARGE_ICON_KEY);
         if (icon != null) {
            button.setIcon(icon);
         }
      } else if (!toolbar) {
         // Outside toolbars, a button that already has an icon gets the small icon when the two
         // differ.
         Icon icon = (Icon)super.getValue(SMALL_ICON);
         if (icon != null && button.getIcon() != null && button.getIcon() != icon) {
            button.setIcon(icon);
         }
      }
      
      // Fixed toolbar button size under the Napkin look and feel
      if (toolbar && UIManager.getLookAndFeel() instanceof NapkinLookAndFeel) {
         // The preferred size is the icon plus 12, so a 16-pixel icon gives a 28×28 button.
         button.setPreferredSize(new Dimension(getIconSize() + 12, getIconSize() + 12));
      }
      
      
      if (Platform.isMacOsX() && toolbar) {
         // A client property for the macOS look and feel that asks for toolbar-style rendering.
         button.putClientProperty("JButton.buttonType", "toolbar");
      }
      
      // The action's name appears in the tooltip only for icon-only toolbar buttons, whose text is
      // cleared just below.
      button.setToolTipText(getFullTooltipText(false, getIcon() != null && toolbar));
      
      if (toolbar && getIcon() != null) {
         button.setText(null);
      }
      
      if (keyboardShortcuts != null) {
         for (KeyStroke keyStroke: keyboardShortcuts) {
            AwtTools.addKeyboardShortcut(button, keyStroke);
         }
      }
      
      // Only toolbar buttons are remembered; getToolbarButton returns null until one is created.
      if (toolbar) toolbarButton = button;
      buttonCreated(button);
      return button;
   }
   
   
   protected AbstractButton getToolbarButton() {
      return toolbarButton;
   }
   
   
   public JMenuItem createMenuItem(MenuGroupBase group, ButtonGroup buttonGroup) {
      JMenuItem menuItem;
      if (isToggle() || getDisplayType() == ActionDisplayType.RADIO) {
         final JMenuItem menuItem0;
         // CHECKBOX and TOGGLE both give a check box item; RADIO gives a radio item.
         if (isToggle()) {
            JCheckBoxMenuItem chkMenu = new JCheckBoxMenuItem(this);
            chkMenu.setSelected(isSelected());
            menuItem0 = chkMenu;
         } else {
            final JRadioButtonMenuItem rb = new JRadioButtonMenuItem(this);
            rb.setSelected(isSelected());
            menuItem0 = rb;
            // A radio item joins the given group, so buttonGroup must not be null for RADIO
            // actions.
            buttonGroup.add(rb);
         }
         
         // Same two-way sync as in createButton: the property listener pushes action state into
         // the item, and the change listener pushes user changes back.
         addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
               if (evt.getPropertyName().equals(SWING_SELECTED_KEY)) {
                  if (manualUpdate && !Platform.isBelowJava16()) return;
                  final Boolean oldValue = (Boolean)evt.getOldValue();
                  final Boolean newValue = (Boolean)evt.getNewValue();
                  if (!Utils.eq(oldValue, newValue) && newValue != null) {
                     SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                           manualUpdate = true;
                           menuItem0.setSelected(newValue);
                           manualUpdate = false;
                        }
                     });
                  }
               }
            }
         });
           
         menuItem0.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
               if (menuItem0.isSelected() != isSelected()) {
                  if (manualUpdate) return;
                  manualUpdate = true;
                  setSelected(menuItem0.isSelected());
                  manualUpdate = false;
               }
            }
         });
         
         menuItem = menuItem0;
      } else {
         menuItem = new JMenuItem(this);      
      }
      
      // Menu tooltips never repeat the action's name.
      menuItem.setToolTipText(getFullTooltipText(true, false));
      
      if (keyboardShortcuts != null) {
         for (KeyStroke keyStroke: keyboardShortcuts) {
            AwtTools.addKeyboardShortcut(menuItem, keyStroke);
         }
      }
      
      // Only the last created menu item is kept.
      this.menuItem = menuItem;
      
      return menuItem;
   }
   
   
   
   public JMenuItem getMenuItem() {
      return menuItem;
   }



   public static void cleanup() {
      // Interrupts running stages of all actions; actions triggered afterwards are rejected by the
      // executor.
      threadPool.shutdownNow();
   }

   
   
   public boolean isCategory() {
      return false;
   }



   public List<IToolboxItem> getChildren() {
      // Returns null rather than an empty list, since an action has no children.
      return null;
   }



   public void putValue(final String key, final Object newValue) {
      // All property changes, including those made by lookupIcon and setSelected from worker
      // threads, go through AwtTools.invokeInSwing, so listeners see them on the Swing side.
      AwtTools.invokeInSwing(new Runnable() {
         public void run() {
            ActionBase.super.putValue(key, newValue);
         }
      });
   }



   public void setEnabled(final boolean newValue) {
      // Enabling and disabling from worker threads is routed the same way as putValue.
      AwtTools.invokeInSwing(new Runnable() {
         public void run() {
            ActionBase.super.setEnabled(newValue);
         }
      });
   }

}
