/*
 * Saves the current audio file in place, and hands off to Save As when the file has no path yet or
 * its read format cannot be written. guiPreProcess makes that choice on the GUI side and returns
 * true only when a plain save should go ahead. process writes the content, marks a save point and
 * then schedules any queued action on the Swing event thread. Changing the enabled state also
 * pushes a session-wide modified flag to the controller's frame.
 */
package ch.tachyon.sonics.action.file;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.action.MenuBar;
import ch.tachyon.sonics.action.edit.HistoryActionBase;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.gui.message.Message;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.welrano.common.utils.ClassLoaderUtils;
import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.StringUtils;

public class SaveAction extends HistoryActionBase {
    /**
     * Action to run after the next successful save. It is cleared before being scheduled, so it
     * runs at most once, and it is lent to Save As when the save falls back there.
     */
    private ActionBase queueAction;

    public SaveAction(Controller controller) {
        super(controller);
        super.setDetails("Save", 115, KeyEvent.VK_S);
        super.setTooltip("Save all changes done the current file");

        // Starts disabled until a file with unsaved changes is current.
        setEnabled(false);
    }

    /**
     * The menu's action; without a window of this controller (TachyonEngine) there is no menu of
     * its own, and a Save action of the controller serves.
     */
    static SaveAction getInstance(Controller controller) {
        MenuBar menus = MenuBar.getInstance();
        if (menus != null && menus.getController() == controller) {
            return menus.getFileMenu().getSaveAction();
        }
        return new SaveAction(controller);
    }

    void setQueueAction(ActionBase queueAction) {
        this.queueAction = queueAction;
    }

    @Override
    protected boolean getEnabled(AudioFile file) {
        // A null file or an unmodified file both disable the action.
        if ((file != null) && file.isModified()) {
            return true;
        }

        return false;
    }

    @Override
    public void setEnabled(boolean newValue) {
        super.setEnabled(newValue);

        // The frame's marker reflects every file in the session, not just the current one. For
        // example, with two open files where only the second is modified, the marker is set even
        // while the first, clean file is current.
        boolean modified = false;

        for (AudioFile file : session.getFiles()) {
            if (file.isModified()) {
                modified = true;

                break;
            }
        }

        if (controller.getFrame() != null) {
            controller.getFrame().setModifiedStatus(getAudioFile(), modified);
        }
    }

    @Override
    protected boolean guiPreProcess(final ActionEvent e) throws Exception {
        ClassLoaderUtils.ensureClassPath();

        final AudioFile currentFile = super.getAudioFile();

        if ((currentFile != null) && currentFile.isModified()) {
            // A file never saved has no path, so Save As picks one. The queued action is given to
            // Save As for this one call and taken back afterwards, and returning false stops this
            // action from writing anything itself.
            if (currentFile.getFile() == null) {
                SaveAsAction saveAs = SaveAsAction.getInstance(controller);
                saveAs.setQueueAction(queueAction);
                saveAs.actionPerformed(e);
                saveAs.setQueueAction(null);

                return false;
            }

            // The format the file was read in cannot be written back, so the user is told and then
            // sent through the same Save As hand-off.
            if (!currentFile.isWritableFormat()) {
                JOptionPane.showMessageDialog(this.controller.getFrame(), StringUtils.format("File \"{0}\" is in {1} format.\nSaving in {1} format is not supported.\nPlease choose another format.", currentFile.getFile().getName(), currentFile.getReadFormat()), "Save", JOptionPane.INFORMATION_MESSAGE);
                SaveAsAction saveAs = SaveAsAction.getInstance(controller);
                saveAs.setQueueAction(queueAction);
                saveAs.actionPerformed(e);
                saveAs.setQueueAction(null);

                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    protected void process(final AudioFile currentFile, final IProgressMonitor progress) {
        ClassLoaderUtils.ensureClassPath();
        progress.setAbortable(false, true);

        try {
            // savePoint is reached only if the write did not throw, so a failed save leaves the
            // file marked as modified.
            currentFile.saveContent(progress);
            currentFile.savePoint();

            Message.info("File \"{0}\" saved", currentFile.getFile().getName());

            // The queued action runs later through invokeLater rather than inside process. If any
            // exception is caught, it stays queued and is not run.
            if (queueAction != null) {
                final ActionBase todo = queueAction;
                queueAction = null;

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        todo.actionPerformed(null);
                    }
                });
            }
        } catch (InterruptedException e) {
            /* Ignore */
        } catch (IllegalArgumentException ex) {
            Debug.error(ex);
        } catch (IllegalStateException ex) {
            Debug.error(ex);
        } catch (IOException ex) {
            Debug.error(ex);
        }
    }
}
