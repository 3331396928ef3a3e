/*
 * Asks the user for a destination file and format, then writes the current audio file there.
 * guiPreProcess builds one shared file chooser on first use and rebuilds it after a look-and-feel
 * change. It seeds the chooser with a directory, file name and filter, repeats the dialog until an
 * overwrite is confirmed, and stores the chosen directory in preferences. process then reads the
 * chooser's selection and derives the write type from the extension, the chosen filter or the
 * platform. It saves there, and restores the old path and format if the write fails. A session
 * listener tracks the current file, and the action is enabled only while one exists.
 */
package ch.tachyon.sonics.action.file;

import ch.tachyon.sonics.Controller;
import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.action.MenuBar;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionAdapter;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.gui.message.Message;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.sound.sampled.AudioFileFormat;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import ch.tachyon.tunnel.audio.file.AudioFileFilter;
import ch.tachyon.tunnel.audio.file.AudioFileTypes;
import org.welrano.common.gui.AwtTools;
import org.welrano.common.gui.ILafListener;
import org.welrano.common.utils.ClassLoaderUtils;
import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.Platform;
import org.welrano.common.utils.PlatformType;

public class SaveAsAction extends ActionBase implements ILafListener {
    private static final String CURRENT_DIRECTORY_KEY = "currentDirectory";
    /**
     * Uses the same preferences node as OpenAction.
     */
    private static final Preferences prefs = OpenAction.prefs;
    /**
     * Static, so every instance shares one chooser along with its remembered size, filter and
     * directory. It is set to null in lookAndFeelChanged so the next dialog is built under the new
     * look.
     */
    private static JFileChooser chooser;
    /**
     * The last non-null selection in the chooser, kept so that a filter change can rewrite its
     * extension.
     */
    private static File curChooserFile;
    private ActionBase queueAction;
    /**
     * Kept up to date by the session listener. While it is null, the action is disabled.
     */
    private AudioFile currentFile = null;
    private SessionAdapter sessionAdapter = null;

    public SaveAsAction() {
        super.setDetails("Save As...", KeyEvent.VK_S, KeyEvent.VK_A);
        super.setTooltip("Save the current file under a different name...");

        setEnabled(false);
        // Registers for look-and-feel changes so that lookAndFeelChanged can drop the shared
        // chooser.
        AwtTools.addPostLafListener(this);
    }

    /**
     * The menu's action; without a window of this controller (TachyonEngine) a Save As action of
     * the controller serves.
     */
    static SaveAsAction getInstance(Controller controller) {
        MenuBar menus = MenuBar.getInstance();
        if (menus != null && menus.getController() == controller) {
            return menus.getFileMenu().getSaveAsAction();
        }
        SaveAsAction result = new SaveAsAction();
        result.setController(controller);
        return result;
    }

    void setQueueAction(ActionBase queueAction) {
        this.queueAction = queueAction;
    }

    @Override
    protected void init() {
        // Made once, so running init again (menu, toolbox) adds no second entry; told the current
        // file at once, for an action made after the file opened.
        if (sessionAdapter == null) sessionAdapter = new SessionAdapter() {
            @Override
            public void currentFileChanged(Session session, AudioFile audioFile) {
                SaveAsAction.this.currentFileChanged(audioFile);
            }
        };
        session.addSessionListener(sessionAdapter);
        currentFileChanged(session.getCurrentFile());
    }

    private void currentFileChanged(AudioFile audioFile) {
        currentFile = audioFile;
        // Unlike Save, this stays enabled even when the current file has no unsaved changes.
        setEnabled(audioFile != null);
    }

    @Override
    protected synchronized boolean guiPreProcess(ActionEvent e) {
        ClassLoaderUtils.ensureClassPath();

        if (chooser == null) {
            chooser = new JFileChooser();

            for (AudioFileFilter filter : AudioFileFilter.individualInstances(true)) {
                chooser.addChoosableFileFilter(filter);
            }

            // Only audio filters are offered. A name typed without an extension gets one later in
            // process.
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setMultiSelectionEnabled(false);

            chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, new PropertyChangeListener() {
                public void propertyChange(final PropertyChangeEvent evt) {
                    final File curFile = chooser.getSelectedFile();

                    // Null selections are ignored, so curChooserFile keeps the last real one.
                    if (curFile != null) {
                        curChooserFile = curFile;
                    }
                }
            });

            chooser.addPropertyChangeListener(JFileChooser.FILE_FILTER_CHANGED_PROPERTY, new PropertyChangeListener() {
                public void propertyChange(final PropertyChangeEvent evt) {
                    // On a filter change, the remembered name gets the new filter's main
                    // extension, which includes its dot. For example, /music/take.wav with a main
                    // extension of ".aif" becomes /music/take.aif.
                    if (evt.getNewValue() instanceof AudioFileFilter) {
                        if (curChooserFile == null) {
                            return;
                        }

                        String fileName = curChooserFile.getPath();

                        if (fileName == null) {
                            return;
                        }

                        final int lastDot = fileName.lastIndexOf('.');

                        // The name is left alone if it has no dot, or if its last dot lies in a
                        // directory name, as in /my.dir/take.
                        if (lastDot < 0 || lastDot < fileName.lastIndexOf(File.separatorChar)) {
                            return;
                        }

                        final AudioFileFilter newFilter = (AudioFileFilter) evt.getNewValue();

                        if (newFilter.getMainExtension() == null) {
                            // filter has no main extension to apply
                            return;
                        }

                        fileName = fileName.substring(0, lastDot) + newFilter.getMainExtension();
                        chooser.setSelectedFile(new File(fileName));
                    }
                }
            });
        }

        // A file that already has a path opens the dialog in its own directory.
        if ((currentFile != null) && (currentFile.getFile() != null)) {
            // get the directory of this file
            File curDir = currentFile.getFile().getAbsoluteFile().getParentFile();

            chooser.setCurrentDirectory(curDir);

            // set the file name into the chooser
            if (currentFile.isWritableFormat()) {
                // Preselecting the same file means accepting it at once leads to the overwrite
                // prompt below.
                chooser.setSelectedFile(currentFile.getFile());
            } else {
                // An unwritable format gets its extension replaced with the platform default
                // type's extension. For example, /music/take.xyz becomes /music/take. plus that
                // extension. A name without an extension just has it appended.
                String fileName = currentFile.getFile().getAbsolutePath();
                final int lastDot = fileName.lastIndexOf('.');

                if (lastDot > fileName.lastIndexOf(File.separatorChar)) {
                    fileName = fileName.substring(0, lastDot);
                }

                fileName = fileName + '.' + AudioFileTypes.instance().getPlatformDefaultType().getExtension();

                chooser.setSelectedFile(new File(fileName));
            }

            // choose the appropriate file filter
            for (final FileFilter ff : chooser.getChoosableFileFilters()) {
                if (ff.accept(currentFile.getFile())) {
                    chooser.setFileFilter(ff);

                    break;
                }
            }
        } else {
            // no current file, start in the last used directory
            final String currentDirectory = prefs.get(CURRENT_DIRECTORY_KEY, null);

            if (currentDirectory != null) {
                final File curDir = new File(currentDirectory);

                if (curDir.isDirectory()) {
                    chooser.setCurrentDirectory(curDir);
                }
            }

            // This file is never created. Only its extension matters, to select the filter that
            // matches the platform default type.
            File dummy = new File("toto." + AudioFileTypes.instance().getPlatformDefaultType().getExtension());

            // choose the appropriate file filter
            for (final FileFilter ff : chooser.getChoosableFileFilters()) {
                if (ff.accept(dummy)) {
                    chooser.setFileFilter(ff);

                    break;
                }
            }
        }

        // ask the user for the destination file
        File file;
        boolean redo = false;

        do {
            int result = chooser.showSaveDialog(controller.getFrame());
            // Keeps the dialog's size for the next time it opens.
            chooser.setPreferredSize(chooser.getSize());

            if (result != JFileChooser.APPROVE_OPTION) {
                return false;
            }

            file = chooser.getSelectedFile();

            // check overwrite
            redo = false;

            // For an existing file, Replace accepts it, Don't replace reopens the chooser and
            // Cancel aborts. The default button is Don't replace.
            if (file.exists()) {
                result = AwtTools.showYesNoCancelDialog(
                        controller.getFrame(),
                        file.getName() + " already exists.\nDo you want to replace it?",
                        "Confirm Replace", "Replace", "Don't replace", JOptionPane.NO_OPTION);

                if (result == JOptionPane.YES_OPTION) {
                    break;
                }

                if (result == JOptionPane.CANCEL_OPTION) {
                    return false;
                }

                redo = true;
            }
        } while (redo);

        // The chosen directory is saved and flushed right away. A flush failure is only logged.
        final File curDir = file.getAbsoluteFile().getParentFile();

        if ((curDir != null) && curDir.isDirectory()) {
            prefs.put(CURRENT_DIRECTORY_KEY, curDir.getAbsolutePath());

            try {
                prefs.flush();
            } catch (BackingStoreException ex) {
                Debug.warn(ex);
            }
        }

        return true;
    }

    @Override
    protected synchronized boolean process(ActionEvent e, IProgressMonitor progress) {
        ClassLoaderUtils.ensureClassPath();

        // Depends on guiPreProcess having built the chooser and accepted a selection in it.
        File file = chooser.getSelectedFile();
        String fileName = file.getAbsolutePath();
        AudioFileFormat.Type writeType = AudioFileTypes.instance().getWritableType4ext(fileName);

        // A null type means either the extension is unsupported or the name has none.
        if (writeType == null) {
            final int lastDot = fileName.lastIndexOf('.');

            if (lastDot > fileName.lastIndexOf(File.separatorChar)) {
                // For example, take.xyz logs ".xyz" and fails before the audio file is changed.
                final String extension = fileName.substring(lastDot);

                Debug.error("Unsupported file format: {0}", new Object[] { extension });
                return false;
            } else {
                String extension = null;
                FileFilter curFilter = chooser.getFileFilter();

                // A name with no extension takes the main extension of the selected filter, so
                // take plus ".aif" gives take.aif, and the type is looked up again.
                if (curFilter instanceof AudioFileFilter) {
                    AudioFileFilter aff = (AudioFileFilter) curFilter;

                    extension = aff.getMainExtension();
                }

                if (extension != null) {
                    file = new File(file.getAbsolutePath() + extension);
                    fileName = file.getAbsolutePath();
                    writeType = AudioFileTypes.instance().getWritableType4ext(fileName);
                } else {
                    // platform default format:
                    // Mac OS X: AIFF-C, Windows: WAVE, else: AU
                    PlatformType platform = Platform.getPlatform();

                    // On Mac OS X the type is set to AIFC but no extension is appended. The other
                    // two branches append ".wav" or ".au".
                    if (platform.equals(PlatformType.MACOSX)) {
                        writeType = AudioFileFormat.Type.AIFC;
                    } else if (platform.equals(PlatformType.WINDOWS)) {
                        file = new File(file.getAbsolutePath() + ".wav");
                        writeType = AudioFileFormat.Type.WAVE;
                    } else {
                        file = new File(file.getAbsolutePath() + ".au");
                        writeType = AudioFileFormat.Type.AU;
                    }
                }
            }
        }

        // The path and write type are set before saveContent, which writes using them. A failed
        // write puts the old ones back.
        final File oldFile = currentFile.getFile();
        final AudioFileFormat.Type oldWriteType = currentFile.getWriteFormat();
        currentFile.setFile(file);
        currentFile.setWriteFormat(writeType);

        try {
            currentFile.saveContent(progress);
            currentFile.savePoint();

            Message.info("File \"{0}\" saved", currentFile.getFile().getName());

            OpenAction.clearChooser();

            // The queued action is cleared and scheduled through invokeLater, just as in Save.
            if (queueAction != null) {
                final ActionBase todo = queueAction;
                queueAction = null;

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        todo.actionPerformed(null);
                    }
                });
            }
            return true;
        } catch (InterruptedException e1) {
            /* Ignore */
        } catch (IllegalArgumentException ex) {
            Debug.error(ex);
        } catch (IllegalStateException ex) {
            Debug.error(ex);
        } catch (IOException ex) {
            Debug.error(ex);
        }

        // Puts back the path and write format from before the attempt, so the file keeps pointing
        // at its previous location.
        currentFile.setFile(oldFile);
        currentFile.setWriteFormat(oldWriteType);
        return false;
    }

    public void lookAndFeelChanged(String lafClassName) {
        // The next guiPreProcess rebuilds the chooser, including its filters and both listeners.
        chooser = null;
    }
}
