package ch.tachyon.sonics.action.edit;

import ch.tachyon.sonics.data.CacheSizes;
import ch.tachyon.sonics.data.audio.AudioChannels;
import ch.tachyon.sonics.data.audio.AudioFile;
import ch.tachyon.sonics.data.selection.ISelection;
import ch.tachyon.sonics.data.selection.SelectionInfo;
import ch.tachyon.sonics.data.selection.TimeRangeSelection;
import ch.tachyon.tunnel.utils.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

public class DeleteAction extends SelectionActionBase
{
   public DeleteAction()
   {
      super.setDetails("Delete", KeyEvent.VK_D);
      super.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
      super.setTooltip("Remove the selection from the file");
      
      setEnabled(false);
   }

   @Override
   protected boolean getEnabled(AudioFile file, SelectionInfo selInfo)
   {
      return hasOnlyTimeRanges(file, selInfo);
   }

   /**
    * Deleting changes the file data, so the selection is recorded for undo, as ActionBase does by
    * default.
    */
   @Override
   protected void preProcessSelection(AudioFile audioFile)
   {
      audioFile.addCurrentSelectionToHistory();
   }

   /**
    * Removes every selected range from its channels, the last range first so that the positions of
    * the earlier ones stay valid. The cursor then goes to the start of the first range. An abort or
    * a failure rolls everything back.
    */
   @Override
   protected boolean process(ActionEvent e, IProgressMonitor progress) throws Exception
   {
      progress.setAbortable(false, true);
      int blockSize = CacheSizes.getAudioProcessBlockSize();

      AudioFile file = getAudioFile();
      AudioChannels audio = file.getData();
      SelectionInfo sInfo = file.getSelection();
      List<ISelection> selections = sInfo.getSortedSelections();
      if (selections.isEmpty())
      {
         return false;
      }

      // Counted as SelectionInfo.getLength does: range length times the file's channel count.
      long total = sInfo.getLength();
      long done = 0L;

      try
      {
         for (int i = selections.size() - 1; i >= 0; --i)
         {
            TimeRangeSelection trSel = (TimeRangeSelection)selections.get(i);
            long pos = trSel.getStartPosition();
            long remaining = trSel.getStopPosition() - pos;

            // Deleting shifts the following samples down, so every block is removed at pos.
            while (remaining > 0)
            {
               int amount = (int)Math.min(blockSize, remaining);
               audio.delete(trSel.getChannels(), pos, amount);
               remaining -= amount;
               done += (long)amount * file.getNbChannels();
               progress.setProgress(done, total);
            }
         }

         audio.commit();

         sInfo.clear();
         sInfo.setCursorPosition(selections.get(0).getBoundingStartPosition());
         return true;
      }
      catch (OperationAbortedException ex)
      {
         audio.rollback(progress);
      }
      catch (Exception ex)
      {
         Debug.error(ex);
         audio.rollback(progress);
      }

      return false;
   }
}
