/*
 * Builds the File menu group by creating the new/open/close, save, import/export and quit actions
 * in display order, with null separators between clusters. Each action is appended to the
 * inherited item list through addItem, which gives it the controller passed to the super
 * constructor and makes this menu its parent. The fields hold the same instances, and the getters
 * return them so callers can reach one action without walking getItems().
 */
package ch.tachyon.sonics.action;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.file.CloseAction;
import ch.tachyon.sonics.action.file.ExportAction;
import ch.tachyon.sonics.action.file.ImportAction;
import ch.tachyon.sonics.action.file.NewAction;
import ch.tachyon.sonics.action.file.OpenAction;
import ch.tachyon.sonics.action.file.QuitAction;
import ch.tachyon.sonics.action.file.SaveAction;
import ch.tachyon.sonics.action.file.SaveAsAction;

import java.awt.event.KeyEvent;

/**
 * File menu.
 */
public class FileMenu extends MenuGroupBase {
    private NewAction newAction;
    private OpenAction openAction;
    private CloseAction closeAction;
    private SaveAction saveAction;
    private SaveAsAction saveAsAction;
    private ImportAction importAction;
    private ExportAction exportAction;
    private QuitAction quitAction;

    /**
     * Create <code>FileMenu</code>.
     */
    public FileMenu(Controller controller) {
        super(controller);

        // Passes the label text and the AWT key code for F on to setDetails.
        super.setDetails("File", KeyEvent.VK_F);

        newAction = new NewAction();
        super.addItem(newAction);

        openAction = new OpenAction();
        super.addItem(openAction);

        closeAction = new CloseAction();
        super.addItem(closeAction);

        // Three null separators split the list into four clusters: 8 actions plus 3 nulls give 11
        // entries in getItems(), while getChildren() returns only the 8 actions.
        super.addSeparator();

        // Only the save action gets the controller through its constructor as well; the others
        // receive it from addItem alone.
        saveAction = new SaveAction(controller);
        super.addItem(saveAction);

        saveAsAction = new SaveAsAction();
        super.addItem(saveAsAction);

        super.addSeparator();

        importAction = new ImportAction();
        super.addItem(importAction);

        exportAction = new ExportAction();
        super.addItem(exportAction);

        super.addSeparator();

        quitAction = new QuitAction();
        super.addItem(quitAction);
    }

    public NewAction getNewAction() {
        return newAction;
    }

    public OpenAction getOpenAction() {
        return openAction;
    }

    public CloseAction getCloseAction() {
        return closeAction;
    }

    public SaveAction getSaveAction() {
        return saveAction;
    }

    public SaveAsAction getSaveAsAction() {
        return saveAsAction;
    }

    public ImportAction getImportAction() {
        return importAction;
    }

    public ExportAction getExportAction() {
        return exportAction;
    }

    public QuitAction getQuitAction() {
        return quitAction;
    }
}
