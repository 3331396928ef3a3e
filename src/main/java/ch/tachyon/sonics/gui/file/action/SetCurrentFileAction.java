/*
 * A toggle action that makes one audio file the session's current file and keeps a radio button
 * and label in step with the session. The constructor registers a session listener, which reacts
 * to current-file changes and to files being added or removed. init must then hand over the label
 * and radio before any task posted by that listener runs, because those tasks use both fields.
 * Every UI update is queued to the Swing event thread with invokeLater. dispose removes the
 * listener from the session.
 */
package ch.tachyon.sonics.gui.file.action;

import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.sonics.action.ActionDisplayType;
import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.SessionAdapter;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.gui.file.FilePanel;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.welrano.common.utils.IDisposable;
import org.welrano.common.utils.IProgressMonitor;

public class SetCurrentFileAction
    extends ActionBase
    implements IDisposable
{
    private final Session session;
    /**
     * The file is held weakly, so this action does not keep it alive. Once it is collected, get()
     * returns null and only a null current file compares equal.
     */
    private final WeakReference<AudioFile> fileRef;
    private final SessionAdapter adapter;
    private JRadioButton fileNameRadio;
    private JLabel fileNameLabel;

    public SetCurrentFileAction(final Session session, final AudioFile file)
    {
        this.session = session;
        this.fileRef = new WeakReference<AudioFile>(file);
        setText(FilePanel.getDisplayedFileName(file));
        setTooltip(FilePanel.getDisplayedTooltip(file));

        adapter = new SessionAdapter() {
            @Override
            public void currentFileChanged(final Session session,
                    final AudioFile audioFile)
            {
                setSelected0(audioFile);
            }

            @Override
            public void fileAdded(final Session session, final AudioFile audioFile)
            {
                // The radio is shown only while the session has more than one file. For example,
                // adding a second file gives a size of 2, so the radio appears and the label is
                // hidden.
                setMultipleFiles(session.getFiles().size() > 1);
            }

            @Override
            public void fileRemoved(final Session session, final AudioFile audioFile)
            {
                setMultipleFiles(session.getFiles().size() > 1);
            }
        };

        session.addSessionListener(adapter);
    }

    public void init(final JLabel fileNameLabel, final JRadioButton fileNameRadio)
    {
        this.fileNameLabel = fileNameLabel;
        this.fileNameRadio = fileNameRadio;

        // Sets the initial toggle state by identity, because no currentFileChanged event arrives
        // for a file that is already current.
        if (session.getCurrentFile() == fileRef.get())
            setSelected(true);
        setMultipleFiles(session.getFiles().size() > 1);
    }

    @Override
    public ActionDisplayType getDisplayType()
    {
        return ActionDisplayType.TOGGLE;
    }

    private void setSelected0(final AudioFile audioFile)
    {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                // Compares by identity with the weakly held file, so every action's radio follows
                // the same current-file event.
                final boolean selected = audioFile == fileRef.get();
                setSelected(selected);
                fileNameRadio.setSelected(selected);
            }
        });
    }

    private void setMultipleFiles(final boolean value)
    {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                // Exactly one of the two components is visible at a time: the plain label when
                // there is a single file, the radio otherwise.
                fileNameLabel.setVisible(!value);
                fileNameRadio.setVisible(value);
                fileNameLabel.revalidate();
                fileNameRadio.revalidate();
            }
        });
    }

    @Override
    protected boolean process(final ActionEvent e, final IProgressMonitor progress)
        throws Exception
    {
        final AudioFile file = fileRef.get();
        // When the file is already current, setCurrentFile is skipped. The selection is reasserted
        // on the event thread instead, so the toggle stays selected.
        if (session.getCurrentFile() == file)
        {
            setSelected0(file);
            return false;
        }
        session.setCurrentFile(file);
        return false;
    }

    @Override
    public void dispose()
    {
        // After this call the session no longer drives this action's selection or visibility
        // updates.
        session.removeSessionListener(adapter);
    }

}
