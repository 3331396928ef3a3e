/*
 * Builds the Edit menu group: the constructor creates each undo, clipboard, editing and selection
 * action, appends it to the inherited item list through addItem, and puts null separator entries
 * between clusters, so list order follows call order. addItem gives every action the controller
 * passed to the super constructor and sets this menu as its parent. Undo and redo also receive the
 * controller's session when created. Each action is also kept in a field, and the getters return
 * those same instances, so other code can reach one action directly instead of scanning
 * getItems().
 */
package ch.tachyon.sonics.action;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.edit.CopyAction;
import ch.tachyon.sonics.action.edit.CutAction;
import ch.tachyon.sonics.action.edit.DeleteAction;
import ch.tachyon.sonics.action.edit.DeselectAllAction;
import ch.tachyon.sonics.action.edit.PasteAction;
import ch.tachyon.sonics.action.edit.PasteSpecialAction;
import ch.tachyon.sonics.action.edit.PreferencesAction;
import ch.tachyon.sonics.action.edit.RedoAction;
import ch.tachyon.sonics.action.edit.SelectAllAction;
import ch.tachyon.sonics.action.edit.SelectVisibleAction;
import ch.tachyon.sonics.action.edit.SilenceAction;
import ch.tachyon.sonics.action.edit.ToggleSelectionAction;
import ch.tachyon.sonics.action.edit.TrimAction;
import ch.tachyon.sonics.action.edit.UndoAction;
import ch.tachyon.sonics.action.edit.UseSystemClipboardAction;

import java.awt.event.KeyEvent;

/**
 * Edit menu.
 */
public class EditMenu extends MenuGroupBase {
    /**
     * Each field is assigned once, in the constructor, and refers to the same object that was
     * passed to addItem, so changes made through a getter's result are seen by the menu entry too.
     */
    private UndoAction undoAction;
    private RedoAction redoAction;
    private CutAction cutAction;
    private CopyAction copyAction;
    private PasteAction pasteAction;
    private PasteSpecialAction pasteSpecialAction;
    private UseSystemClipboardAction useSystemClipboardAction;
    private TrimAction trimAction;
    private SilenceAction silenceAction;
    private DeleteAction deleteAction;
    private SelectAllAction selectAllAction;
    private SelectVisibleAction selectVisibleAction;
    private ToggleSelectionAction toggleSelectionAction;
    private DeselectAllAction deselectAllAction;
    private PreferencesAction preferencesAction;

    /**
     * Create <code>EditMenu</code>.
     */
    public EditMenu(Controller controller) {
        // Stores the controller in the final field that every later addItem call copies into its
        // action.
        super(controller);

        // Passes the label text and the AWT key code for E on to setDetails.
        super.setDetails("Edit", KeyEvent.VK_E);

        // Undo and redo take the session from the controller at construction. Most other actions
        // here get the controller only later, through addItem.
        undoAction = new UndoAction(controller.getSession());
        super.addItem(undoAction);

        redoAction = new RedoAction(controller.getSession());
        super.addItem(redoAction);

        // A separator is stored as a null entry: getItems() keeps it and getChildren() drops it.
        // With four separators the list ends up with 19 entries, of which getChildren() returns
        // the 15 actions.
        super.addSeparator();

        cutAction = new CutAction();
        super.addItem(cutAction);

        copyAction = new CopyAction();
        super.addItem(copyAction);

        pasteAction = new PasteAction();
        super.addItem(pasteAction);

        // Paste special is also given the controller in its constructor, and addItem then sets it
        // on the action again.
        pasteSpecialAction = new PasteSpecialAction(controller);
        super.addItem(pasteSpecialAction);

        useSystemClipboardAction = new UseSystemClipboardAction();
        super.addItem(useSystemClipboardAction);

        super.addSeparator();

        trimAction = new TrimAction();
        super.addItem(trimAction);

        silenceAction = new SilenceAction();
        super.addItem(silenceAction);

        deleteAction = new DeleteAction();
        super.addItem(deleteAction);

        super.addSeparator();

        selectAllAction = new SelectAllAction();
        super.addItem(selectAllAction);

        selectVisibleAction = new SelectVisibleAction();
        super.addItem(selectVisibleAction);

        toggleSelectionAction = new ToggleSelectionAction();
        super.addItem(toggleSelectionAction);

        deselectAllAction = new DeselectAllAction();
        super.addItem(deselectAllAction);

        super.addSeparator();

        preferencesAction = new PreferencesAction();
        super.addItem(preferencesAction);
    }

    public UndoAction getUndoAction() {
        return undoAction;
    }

    public RedoAction getRedoAction() {
        return redoAction;
    }

    public CutAction getCutAction() {
        return cutAction;
    }

    public CopyAction getCopyAction() {
        return copyAction;
    }

    public PasteAction getPasteAction() {
        return pasteAction;
    }

    public PasteSpecialAction getPasteSpecialAction() {
        return pasteSpecialAction;
    }

    public UseSystemClipboardAction getUseSystemClipboardAction() {
        return useSystemClipboardAction;
    }

    public TrimAction getTrimAction() {
        return trimAction;
    }

    public SilenceAction getSilenceAction() {
        return silenceAction;
    }

    public DeleteAction getDeleteAction() {
        return deleteAction;
    }

    public SelectAllAction getSelectAllAction() {
        return selectAllAction;
    }

    public SelectVisibleAction getSelectVisibleAction() {
        return selectVisibleAction;
    }

    public ToggleSelectionAction getToggleSelectionAction() {
        return toggleSelectionAction;
    }

    public DeselectAllAction getDeselectAllAction() {
        return deselectAllAction;
    }

    public PreferencesAction getPreferencesAction() {
        return preferencesAction;
    }
}
