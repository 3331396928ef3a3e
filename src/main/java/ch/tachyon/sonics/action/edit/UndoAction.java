/*
 * Undoes the last change to the current file's audio data and restores the matching selection from
 * the selection history. The pre-process hook picks a history offset, process runs the undo, and
 * the post-process hook restores the selection with that offset. The action is enabled whenever
 * the data reports it can undo.
 */
package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.memory.undoredo.LongRange;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.BitSet;

import org.welrano.common.utils.IProgressMonitor;

public class UndoAction extends HistoryActionBase
{
   /**
    * The history offset is set in preProcessSelection and read in postProcessSelection.
    */
   private int selectionHistoryDelta;

   public UndoAction(Session session)
   {
      super(session);

      super.setDetails("Undo", 'z', KeyEvent.VK_U);
      super.setTooltip("Undo the last transformation");
      
      super.addKeyboardShortcut(KeyEvent.VK_UNDO);
   }

   @Override
   protected boolean getEnabled(AudioFile file)
   {
      try
      {
         // I/O errors while asking are logged and leave the action disabled.
         return file.getData().canUndo();
      }
      catch (IOException ex)
      {
         Debug.error(ex);
         return false;
      }
   }

   @Override
   protected void preProcessSelection(AudioFile audioFile)
   {
      // By default, the restore steps back one entry in the selection history.
      selectionHistoryDelta = -1;

      try
      {
         if (!audioFile.getData().canRedo())
         {
            // When no redo exists yet, the current selection is pushed first, so a later redo can
            // return to it. The restore must then step back two entries, past the one just added.
            audioFile.addCurrentSelectionToHistory();
            selectionHistoryDelta = -2;
         }
      }
      catch (IOException ex)
      {
         Debug.error(ex);
      }
   }

   @Override
   protected void postProcessSelection(AudioFile audioFile)
   {
      audioFile.restoreSelectionFromHistory(selectionHistoryDelta);
   }

   @Override
   protected void process(AudioFile file, IProgressMonitor progress) throws IOException
   {
      // canUndo is checked again, because the data may have changed since the enabled state was
      // last computed.
      if (!file.getData().canUndo())
      {
         return;
      }
      
      // The undo cannot be aborted partway.
      progress.setAbortable(false, false);
      
      LongRange range = new LongRange();
      BitSet chanMask = new BitSet();
      
      // The undo fills range and chanMask with what it restored. Neither is read afterwards.
      file.getData().undo(progress, range, chanMask);
      
      // After the data changes, stale selections are cleaned up and the view is made coherent with
      // it.
      file.getSelection().cleanup();
      file.getView().ensureCoherent();
   }
}
