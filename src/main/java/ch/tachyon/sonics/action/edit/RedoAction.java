package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.data.Session;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.memory.undoredo.LongRange;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.BitSet;

import org.welrano.common.utils.IProgressMonitor;

public class RedoAction extends HistoryActionBase
{
   public RedoAction(Session session)
   {
      super(session);

      super.setDetails("Redo", 'Z', KeyEvent.VK_R);
      super.setTooltip("Redo the last undone transformation");
      
      super.addKeyboardShortcut(KeyEvent.VK_AGAIN);
   }

   @Override
   protected boolean getEnabled(AudioFile file)
   {
      try
      {
         return file.getData().canRedo();
      }
      catch (IOException ex)
      {
         Debug.error(ex);
         return false;
      }
   }

   /**
    * Undo left the selection history one entry before the selection that followed the undone
    * transformation, so one step forward restores it.
    */
   @Override
   protected void postProcessSelection(AudioFile audioFile)
   {
      audioFile.restoreSelectionFromHistory(1);
   }

   @Override
   protected void process(AudioFile file, IProgressMonitor progress) throws IOException
   {
      // Checked again because the redo state may differ from when the action was enabled.
      if (!file.getData().canRedo())
      {
         return;
      }
      
      progress.setAbortable(false, false);
      
      LongRange range = new LongRange();
      BitSet chanMask = new BitSet();
      
      file.getData().redo(progress, range, chanMask);
      
      // After the redo the file contents may differ, so the selection and view are made coherent
      // again.
      file.getSelection().cleanup();
      file.getView().ensureCoherent();
   }
}
